package app.core;

import android.util.LruCache;

/** LruCache of track logs that loads a log when it isn't in memory. */
public final class TrackLogCache extends LruCache {

	public final TrackLogManager loader;

	public TrackLogCache(TrackLogManager loader) {
		super(60);
		this.loader = loader;
	}

	/** Loads the track log for the given key when it isn't cached. */
	@Override
	public final Object create(Object var) {
		String key = (String) var;
		return loader.createLog(TrackLogManager.loadFilteredLog(key), key);
	}
}
