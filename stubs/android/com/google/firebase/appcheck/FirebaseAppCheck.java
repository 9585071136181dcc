/*
 * Stand-in for Firebase App Check (stubs/android; the library is not served here): only the members
 * the app calls. It attests nothing: it hands out one random token per process, which the app sends
 * to its server as RT-Signature.
 */
package com.google.firebase.appcheck;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAppCheck {

	private static FirebaseAppCheck instance;

	private final AppCheckToken token = new AppCheckToken(UUID.randomUUID().toString());

	private FirebaseAppCheck() {
	}

	public static synchronized FirebaseAppCheck getInstance() {
		if (instance == null) {
			instance = new FirebaseAppCheck();
		}
		return instance;
	}

	public Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
		return Tasks.forResult(token);
	}
}
