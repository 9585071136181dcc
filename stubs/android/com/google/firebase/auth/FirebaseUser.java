/*
 * Stand-in for Firebase Authentication's signed-in user (see FirebaseAuth): an in-memory account.
 * As with the real service, changing the password or e-mail and deleting the account need a sign-in
 * from the last five minutes, else they fail with FirebaseAuthRecentLoginRequiredException.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseUser {

	private static final long RECENT_LOGIN_MILLIS = 5 * 60 * 1000L;

	private final FirebaseAuth auth;
	private final String uid;
	String email;
	String password;
	String displayName;
	boolean emailVerified;
	long signedInAt = System.currentTimeMillis();

	FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
		this.auth = auth;
		this.uid = uid;
		this.email = email;
		this.password = password;
	}

	public String getUid() {
		return uid;
	}

	public String getEmail() {
		return email;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isEmailVerified() {
		return emailVerified;
	}

	public Task<Void> reauthenticate(AuthCredential credential) {
		if (!FirebaseAuth.key(email).equals(FirebaseAuth.key(credential.email)) || !password.equals(credential.password)) {
			return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
		}
		signedInAt = System.currentTimeMillis();
		return Tasks.forResult(null);
	}

	public Task<Void> updatePassword(String newPassword) {
		if (!recentLogin()) {
			return Tasks.forException(new FirebaseAuthRecentLoginRequiredException());
		}
		if (newPassword == null || newPassword.length() < 6) {
			return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"));
		}
		password = newPassword;
		return Tasks.forResult(null);
	}

	public Task<Void> updateProfile(UserProfileChangeRequest request) {
		displayName = request.getDisplayName();
		return Tasks.forResult(null);
	}

	/** A verifyEmail code is issued again (written to the log, as FirebaseAuth says). */
	public Task<Void> sendEmailVerification() {
		auth.issueCode("verifyEmail", email, null);
		return Tasks.forResult(null);
	}

	/** The address changes once the code issued for it is applied. */
	public Task<Void> verifyBeforeUpdateEmail(String newEmail) {
		if (!recentLogin()) {
			return Tasks.forException(new FirebaseAuthRecentLoginRequiredException());
		}
		if (newEmail == null || !newEmail.contains("@")) {
			return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
		}
		if (auth.accounts.containsKey(FirebaseAuth.key(newEmail))) {
			return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
		}
		auth.issueCode("verifyAndChangeEmail", email, newEmail);
		return Tasks.forResult(null);
	}

	public Task<Void> delete() {
		if (!recentLogin()) {
			return Tasks.forException(new FirebaseAuthRecentLoginRequiredException());
		}
		auth.accounts.remove(FirebaseAuth.key(email));
		if (auth.getCurrentUser() == this) {
			auth.setCurrentUser(null);
		}
		return Tasks.forResult(null);
	}

	private boolean recentLogin() {
		return System.currentTimeMillis() - signedInAt <= RECENT_LOGIN_MILLIS;
	}
}
