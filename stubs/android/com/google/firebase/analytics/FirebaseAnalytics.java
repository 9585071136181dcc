/*
 * Stand-in for Firebase Analytics (stubs/android; the library is not served here): only the members
 * the app calls. Events are dropped, as with collection turned off.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

	/** Event names the app logs. */
	public static final class Event {
		public static final String LOGIN = "login";
	}

	private static FirebaseAnalytics instance;

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params) {
	}
}
