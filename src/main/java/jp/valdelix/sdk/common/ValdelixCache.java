/*
 * Process-wide key/value store with an optional lifetime per entry. setCache keeps an entry until
 * it is removed or for a number of seconds, and getCache drops an entry only when it is read after
 * its expiry. Expired entries stay in memory until they are read, removed or cleared.
 */
package jp.valdelix.sdk.common;

import java.util.HashMap;
import java.util.Map;

/**
 * プロセス内で共有するメモリキャッシュ
 * All methods are static and synchronized, since network callbacks read and write it from their
 * own threads.
 */
public class ValdelixCache {

	/**
	 * Shared by all callers and guarded by the class lock that every method takes.
	 */
	private static final Map<String, Entry> cache = new HashMap<String, Entry>();

	private static class Entry {
		private final Object value;
		/** Time in ms after which the entry is gone; 0 keeps it until removed. */
		private final long expireAt;

		private Entry(Object value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}
	}

	/**
	 * Returns null when nothing is stored under the key or the entry has expired; an expired
	 * entry is dropped.
	 */
	public static synchronized Object getCache(String key) {
		Entry entry = cache.get(key);
		if (entry == null) {
			return null;
		}
		// Example: an entry stored at 1,000,000 ms for 60 s gets expireAt 1,060,000, and a read at
		// or after that time removes it and returns null.
		if (entry.expireAt != 0 && System.currentTimeMillis() >= entry.expireAt) {
			cache.remove(key);
			return null;
		}
		return entry.value;
	}

	/**
	 * Stores the value until it is removed or replaced.
	 */
	public static synchronized void setCache(String key, Object value) {
		cache.put(key, new Entry(value, 0));
	}

	/**
	 * Stores the value for the given number of seconds.
	 */
	public static synchronized void setCache(String key, Object value, long seconds) {
		// Zero seconds gives expireAt equal to the store time, so the next read already finds the
		// entry expired; a negative count behaves the same.
		cache.put(key, new Entry(value, System.currentTimeMillis() + seconds * 1000));
	}

	public static synchronized void removeCache(String key) {
		cache.remove(key);
	}

	public static synchronized void removeAllCache() {
		cache.clear();
	}
}
