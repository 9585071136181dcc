package core;

import app.core.UrlCache;
import okhttp3.Request;
import results.ResultCallback;

/** The name the leaderboard rows start UrlCache's calls by (mode 0: text, 1: bitmap). */
public final class HttpQueue {
	private HttpQueue() {
	}

	public static void enqueue(int mode, Request request, ResultCallback callback) {
		UrlCache.startCall(mode, request, callback);
	}
}
