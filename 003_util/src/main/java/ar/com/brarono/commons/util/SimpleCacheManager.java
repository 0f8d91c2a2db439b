/*
 * Keeps one process-wide registry of SimpleCache instances by name, created lazily under a
 * class-level lock in getInstance. getCache returns the registered cache, or creates and registers
 * one. Invalidation compares each cache's level with a minimum level to decide whether to clear
 * it.
 */
package ar.com.brarono.commons.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleCacheManager {

	public static enum SimpleCacheLevel {
		WEAK(1), HARD(10), NEVER(Integer.MAX_VALUE);

		private int level;

		private SimpleCacheLevel(int level) {
			this.level = level;
		}

		public int getLevel() {
			return level;
		}

		/**
		 * A cache is cleared when its level is at most the minimum. WEAK (1) under a HARD (10)
		 * minimum is cleared, HARD under a WEAK minimum is not, and a NEVER minimum clears
		 * nothing.
		 */
		public boolean isCleareable(SimpleCacheLevel minimumLevel) {
			if (minimumLevel.level == NEVER.level)
				return false;
			return level <= minimumLevel.level;
		}
	}

	private static SimpleCacheManager instance;
	private Map<String, SimpleCache> caches;

	private static final Logger log = LogManager.getLogger(SimpleCacheManager.class);

	private SimpleCacheManager() {
		caches = new HashMap<>();
	}

	public synchronized static SimpleCacheManager getInstance() {
		if (instance == null) {
			instance = new SimpleCacheManager();
		}
		return instance;
	}

	public SimpleCache getCache(String cacheName) {
		return getCache(cacheName, SimpleCacheLevel.WEAK);
	}

	/**
	 * The level applies only when the cache is first created. Later calls with the same name
	 * return the existing cache whatever level they pass.
	 */
	public synchronized SimpleCache getCache(String cacheName, SimpleCacheLevel cacheLevel) {
		if (caches.containsKey(cacheName)) {
			return caches.get(cacheName);
		} else {
			SimpleCache cache = new SimpleCache(cacheName, cacheLevel);
			caches.put(cacheName, cache);
			return cache;
		}
	}

	public synchronized void invalidate(String cacheName, SimpleCacheLevel minimumLevel) {
		if (!caches.containsKey(cacheName)) {
			log.error("No se puede invalidar la cache [" + cacheName + "] porque no existe");
			return;
		} else {
			SimpleCache cache = caches.get(cacheName);
			if (cache.getCacheLevel().isCleareable(minimumLevel)) {
				cache.clear();
			}
		}
	}

	public synchronized void invalidateAllCaches(SimpleCacheLevel minimumLevel) {
		Iterator<Map.Entry<String, SimpleCache>> cachesIterator = caches.entrySet().iterator();

		while (cachesIterator.hasNext()) {
			Map.Entry<String, SimpleCache> entry = cachesIterator.next();

			invalidate(entry.getKey(), minimumLevel);

			SimpleCache cache = entry.getValue();
			if (cache.getCacheLevel().isCleareable(minimumLevel)) {
				// Clearable caches are also dropped from the registry, so the next getCache builds
				// a new instance. Removal goes through the iterator to avoid
				// ConcurrentModificationException.
				cachesIterator.remove();
			}
		}
	}

	public static String buildKey(Object... objects) {
		StringBuilder key = new StringBuilder();
		boolean first = true;
		for (Object object : objects) {
			if (first) {
				first = false;
			} else {
				key.append("|");
			}
			// A null appends as "null". For example, buildKey("a", 1, null) gives "a|1|null", and
			// no arguments give an empty string.
			key.append(object);
		}
		return key.toString();
	}

}
