/*
 * Stand-in for Firebase Authentication (stubs/android; the library is not served here): a plain
 * e-mail and password sign-in with only the calls the app makes. Accounts are held in memory while
 * the app runs. No e-mail is sent: the action codes that a real service would mail (verify the
 * address, change it, reset the password) are written to the log, and applyActionCode or
 * confirmPasswordReset takes them as the app's /auth link hands them in.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAuth {

	public interface AuthStateListener {
		void onAuthStateChanged(FirebaseAuth auth);
	}

	private static FirebaseAuth instance;

	/** Accounts by lower-cased e-mail address. */
	final Map<String, FirebaseUser> accounts = new HashMap<>();
	/** Pending action codes: code → {mode, account e-mail, new e-mail}. */
	private final Map<String, String[]> actionCodes = new HashMap<>();
	private final List<AuthStateListener> listeners = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private FirebaseUser currentUser;

	private FirebaseAuth() {
	}

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null) {
			instance = new FirebaseAuth();
		}
		return instance;
	}

	public FirebaseUser getCurrentUser() {
		return currentUser;
	}

	/** The listener is told the current state at once (on the main thread) and after each sign-in or sign-out. */
	public void addAuthStateListener(AuthStateListener listener) {
		listeners.add(listener);
		mainHandler.post(() -> listener.onAuthStateChanged(this));
	}

	public void signOut() {
		setCurrentUser(null);
	}

	public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
		if (email == null || !email.contains("@")) {
			return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted."));
		}
		if (password == null || password.length() < 6) {
			return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"));
		}
		if (accounts.containsKey(key(email))) {
			return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
		}
		FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email, password);
		accounts.put(key(email), user);
		issueCode("verifyEmail", email, null);
		setCurrentUser(user);
		return Tasks.forResult(() -> user);
	}

	public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
		FirebaseUser user = email == null ? null : accounts.get(key(email));
		if (user == null) {
			return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
		}
		if (!user.password.equals(password)) {
			return Tasks.forException(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid or the user does not have a password."));
		}
		user.signedInAt = System.currentTimeMillis();
		setCurrentUser(user);
		return Tasks.forResult(() -> user);
	}

	public Task<Void> sendPasswordResetEmail(String email) {
		if (email == null || !accounts.containsKey(key(email))) {
			return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier. The user may have been deleted."));
		}
		issueCode("resetPassword", email, null);
		return Tasks.forResult(null);
	}

	/** Applies a verifyEmail or verifyAndChangeEmail code; each code works once. */
	public Task<Void> applyActionCode(String code) {
		String[] action = actionCodes.get(code);
		FirebaseUser user = action == null ? null : accounts.get(key(action[1]));
		if (user == null || "resetPassword".equals(action[0])) {
			return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The action code is invalid. This can happen if the code is malformed, expired, or has already been used."));
		}
		actionCodes.remove(code);
		if ("verifyAndChangeEmail".equals(action[0])) {
			if (accounts.containsKey(key(action[2]))) {
				return Tasks.forException(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
			}
			accounts.remove(key(user.email));
			user.email = action[2];
			accounts.put(key(user.email), user);
		}
		user.emailVerified = true;
		return Tasks.forResult(null);
	}

	public Task<Void> confirmPasswordReset(String code, String newPassword) {
		String[] action = actionCodes.get(code);
		FirebaseUser user = action == null ? null : accounts.get(key(action[1]));
		if (user == null || !"resetPassword".equals(action[0])) {
			return Tasks.forException(new FirebaseAuthException("ERROR_INVALID_ACTION_CODE", "The action code is invalid. This can happen if the code is malformed, expired, or has already been used."));
		}
		if (newPassword == null || newPassword.length() < 6) {
			return Tasks.forException(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid. [ Password should be at least 6 characters ]"));
		}
		actionCodes.remove(code);
		user.password = newPassword;
		return Tasks.forResult(null);
	}

	void issueCode(String mode, String email, String newEmail) {
		String code = UUID.randomUUID().toString();
		actionCodes.put(code, new String[] { mode, email, newEmail });
		Log.i("FirebaseAuth", "action code for " + (newEmail != null ? newEmail : email) + ": mode=" + mode + "&oobCode=" + code);
	}

	void setCurrentUser(FirebaseUser user) {
		currentUser = user;
		for (AuthStateListener listener : new ArrayList<>(listeners)) {
			mainHandler.post(() -> listener.onAuthStateChanged(this));
		}
	}

	static String key(String email) {
		return email.trim().toLowerCase(Locale.ROOT);
	}
}
