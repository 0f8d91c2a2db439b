/*
 * Holds string-keyed values in a HashMap. Each value is wrapped in an entry that records its
 * creation time and an optional absolute expiry deadline in epoch milliseconds. Expiry is lazy:
 * get, containsKey, remove and entrySet check the deadline when called and drop stale entries, and
 * expired entries otherwise stay in the map until clear. The map operations other than toString
 * run under the instance lock; get and containsKey get it by delegating to one synchronized
 * lookup. The level is kept only so SimpleCacheManager can decide whether invalidation clears this
 * cache.
 */
package ar.com.brarono.commons.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ar.com.brarono.commons.util.SimpleCacheManager.SimpleCacheLevel;

public class SimpleCache {

	private static final Logger log = LogManager.getLogger(SimpleCache.class);

	private static class SimpleCacheEntry {
		private Object value;
		/**
		 * Once setTimeout sets it, this holds an absolute deadline in epoch milliseconds rather
		 * than a duration. Null means the entry never expires.
		 */
		private Long timeToLive;
		private Long creationTimestamp;

		public SimpleCacheEntry(Object value) {
			this(value, null);
		}

		public SimpleCacheEntry(Object value, Long timeToLive) {
			creationTimestamp = System.currentTimeMillis();
			this.value = value;
			this.timeToLive = timeToLive;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public Long getTimeToLive() {
			return timeToLive;
		}

		public Long getRemainigTime() {
			// Milliseconds left until the deadline; negative once it has passed, null if it never
			// expires.
			return timeToLive != null ? timeToLive - System.currentTimeMillis() : null;
		}

		public Long getCreationTimestamp() {
			return creationTimestamp;
		}

		public SimpleCacheEntry setTimeToLive(Long timeToLive) {
			this.timeToLive = timeToLive;
			return this;
		}

		/**
		 * 
		 * @param timeoutFromNow tiempo a crear desde el momento de la invocacion,
		 *                       expresado en <b>segundos</b>
		 */
		public SimpleCacheEntry setTimeout(long timeoutFromNow) {
			// Seconds are turned into milliseconds and added to now, in long arithmetic. For
			// example, a timeout of 60 at 1,000,000 ms gives a deadline of 1,060,000.
			this.timeToLive = System.currentTimeMillis() + (timeoutFromNow * 1000);
			return this;
		}

		private boolean isExpired(long gap) {
			// The gap extends the deadline. With gap 0 an entry expires in the first millisecond
			// after it; with SAFE_GAP it counts as live for one more second.
			return getTimeToLive() != null && System.currentTimeMillis() > (getTimeToLive() + gap);
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("SimpleCacheEntry [");
			if (value != null) {
				builder.append("value=");
				builder.append(value);
				builder.append(", ");
			}
			if (timeToLive != null) {
				builder.append("timeToLive=");
				builder.append(timeToLive);
			}
			builder.append("]");
			return builder.toString();
		}

	}

	/**
	 * These durations are in seconds, the unit that put expects.
	 */
	public static final int ONE_DAY = 24 * 60 * 60;
	public static final int ONE_HOUR = 60 * 60;
	public static final int TEN_MINUTES = 10 * 60;
	public static final int FIVE_MINUTES = 5 * 60;

	private final Map<String, SimpleCacheEntry> cache;
	private final SimpleCacheLevel cacheLevel;
	private final String cacheName;

	/**
	 * The grace period, in milliseconds, that containsKey allows past a deadline before treating
	 * an entry as expired.
	 */
	private static final long SAFE_GAP = 1000; // milisegundos

	public SimpleCache(String cacheName, SimpleCacheLevel cacheLevel) {
		this.cache = new HashMap<>();
		if (cacheLevel == null) {
			// A null level falls back to WEAK, so the manager's level checks never see null.
			cacheLevel = SimpleCacheLevel.WEAK;
		}
		this.cacheLevel = cacheLevel;
		this.cacheName = cacheName;
	}

	public synchronized void put(String key, Object value) {
		cache.put(key, new SimpleCacheEntry(value));
	}

	/**
	 * 
	 * @param timeToLiveInSeconds tiempo en <b>segundos</b> a partir del momento de
	 *                            ejecucion de <code>put</code>
	 */
	public synchronized void put(String key, Object value, Integer timeToLiveInSeconds) {
		SimpleCacheEntry entry = new SimpleCacheEntry(value);
		// Without a timeout, the entry never expires and stays until it is removed or the cache is
		// cleared.
		if (timeToLiveInSeconds != null) {
			entry.setTimeout(timeToLiveInSeconds);
		}
		cache.put(key, entry);
	}

	public Object get(String key) {
		return get(key, 0L, null);
	}

	/**
	 * newTimeout, in seconds, restarts the deadline from now on each hit, which gives sliding
	 * expiration. A missing or expired key is not extended.
	 */
	public Object get(String key, Long newTimeout) {
		return get(key, 0L, newTimeout);
	}

	private synchronized Object get(String key, long gap, Long newTimeout) {
		SimpleCacheEntry entry = cache.get(key);
		if (entry != null) {
			// An expired entry is removed here and null is returned. As a result, get returns null
			// both for missing keys and for stored null values.
			if (entry.isExpired(gap)) {
				cache.remove(key);
				log.debug("[" + cacheName + "] Se remueve la key [" + key + "] por expirada");
			} else {
				if (newTimeout != null) {
					entry.setTimeout(newTimeout);
				}
				return entry.getValue();
			}
		}
		return null;
	}

	public synchronized void clear() {
		cache.clear();
	}

	public synchronized int size() {
		return cache.size();
	}

	public boolean containsKey(String key) {
		// Checks with the SAFE_GAP grace, so a key up to one second past its deadline still
		// reports true. A key holding null reports false.
		return get(key, SAFE_GAP, null) != null;
	}

	public synchronized Long getCreationTimestamp(String key) {
		SimpleCacheEntry entry = cache.get(key);
		if (entry == null)
			return null;
		// No expiry check is made, so an expired entry that has not been purged yet still answers.
		return entry.getCreationTimestamp();
	}

	public synchronized Long getRemainigTime(String key) {
		SimpleCacheEntry entry = cache.get(key);
		if (entry == null)
			return null;
		// May be negative for an expired entry not yet purged, and null for an entry without a
		// deadline.
		return entry.getRemainigTime();
	}

	public synchronized Object remove(String key) {
		SimpleCacheEntry entry = cache.remove(key);
		// The entry is removed even when expired, but its value is returned only if it is still
		// live.
		if (entry != null && !entry.isExpired(0)) {
			return entry.getValue();
		}
		return null;
	}

	public synchronized Set<Entry<String, Object>> entrySet() {
		Set<Entry<String, Object>> result = new HashSet<>();

		List<String> entriesKeyToRemove = new ArrayList<>();

		for (Entry<String, SimpleCacheEntry> entry : cache.entrySet()) {
			SimpleCacheEntry simpleCacheEntry = cache.get(entry.getKey());
			if (simpleCacheEntry == null || simpleCacheEntry.isExpired(0)) {
				// Expired keys are collected here and removed after the loop, because removing
				// from the HashMap while iterating its entrySet would throw
				// ConcurrentModificationException.
				entriesKeyToRemove.add(entry.getKey());
			} else {
				// Each value goes into a new SimpleEntry, so the returned set is a snapshot and
				// changing it does not touch the cache.
				result.add(new AbstractMap.SimpleEntry<>(entry.getKey(), simpleCacheEntry.getValue()));
			}
		}

		if (!CollectionUtils.isEmpty(entriesKeyToRemove)) {
			for (String entryKey : entriesKeyToRemove) {
				cache.remove(entryKey);
			}
		}

		return result;
	}

	public SimpleCacheLevel getCacheLevel() {
		return cacheLevel;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SimpleCache [");
		if (cache != null) {
			builder.append("cache=");
			builder.append(cache);
			builder.append(", ");
		}
		if (cacheLevel != null) {
			builder.append("cacheLevel=");
			builder.append(cacheLevel);
			builder.append(", ");
		}
		if (cacheName != null) {
			builder.append("cacheName=");
			builder.append(cacheName);
		}
		builder.append("]");
		return builder.toString();
	}

}
