/*
 * Stand-in for the Pushwoosh SDK (stubs/android; the SDK is not served here), a push service that
 * is not rebuilt: only the calls the app makes. Registration hands out a device token; the tags
 * the app sets are kept in memory and read back by getTags. No push is ever delivered. Callbacks
 * run on the main thread, as the SDK's do.
 */
package com.pushwoosh;

import android.os.Handler;
import android.os.Looper;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.tags.TagsBundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class Pushwoosh {

	private static Pushwoosh instance;

	private final Map<String, Object> tags = new HashMap<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String pushToken;

	private Pushwoosh() {
	}

	public static synchronized Pushwoosh getInstance() {
		if (instance == null) {
			instance = new Pushwoosh();
		}
		return instance;
	}

	/** Gives the callback the device's push token. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void registerForPushNotificationsWithoutPermission(Callback callback) {
		if (pushToken == null) {
			pushToken = UUID.randomUUID().toString();
		}
		String token = pushToken;
		deliver(callback, Result.fromData(token));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void getTags(Callback callback) {
		TagsBundle bundle = new TagsBundle(new HashMap<>(tags));
		deliver(callback, Result.fromData(bundle));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void setTags(TagsBundle bundle, Callback callback) {
		tags.putAll(bundle.getMap());
		deliver(callback, Result.fromData(null));
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private void deliver(Callback callback, Result result) {
		if (callback != null) {
			mainHandler.post(() -> callback.process(result));
		}
	}
}
