package app.core;

import android.util.LruCache;

/** LRU cache holding at most the given number of entries. */
public final class SizedLruCache extends LruCache {

	public SizedLruCache(int maxCount) {
		super(maxCount);
	}
}
