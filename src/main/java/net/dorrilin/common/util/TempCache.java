package net.dorrilin.common.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A small in-memory cache whose entries expire: each value is kept for the time given when it is
 * put. Safe to use from several threads.
 */
public class TempCache<K, V>
{
	private static class Entry<V>
	{
		final V value;
		final long expires;

		Entry(V value, long expires)
		{
			this.value = value;
			this.expires = expires;
		}
	}

	private final Map<K, Entry<V>> entries = new HashMap<K, Entry<V>>();

	/** The value, or null when there is none or it has expired. */
	public synchronized V get(K key)
	{
		Entry<V> entry = entries.get(key);
		if (entry == null)
		{
			return null;
		}
		// With >=, a ttl of 0 is expired at once. Put at 1000 with ttl 500, the entry expires at
		// 1500, and a get at 1500 returns null. Expired entries are removed only when read.
		if (System.currentTimeMillis() >= entry.expires)
		{
			entries.remove(key);
			return null;
		}
		return entry.value;
	}

	/** Keeps the value for ttlMillis milliseconds. */
	public synchronized void put(K key, V value, long ttlMillis)
	{
		// A put replaces the key's entry and restarts its time.
		entries.put(key, new Entry<V>(value, System.currentTimeMillis() + ttlMillis));
	}
}
