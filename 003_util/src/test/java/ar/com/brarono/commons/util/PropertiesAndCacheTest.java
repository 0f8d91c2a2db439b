/*
 * Covers PropertiesUtil's text round trip, boolean reading, merging and line-break encoding, its
 * comma-separated form, and SimpleCache expiry together with SimpleCacheManager's invalidation by
 * level. The manager is a shared single instance, so the level test uses its own cache names and
 * checks only those caches.
 */
package ar.com.brarono.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ar.com.brarono.commons.util.SimpleCacheManager.SimpleCacheLevel;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PropertiesAndCacheTest {

	@Test
	void propertiesRoundTripThroughTheirTextForm() {
		// Parses text in properties-file form, one key=value per line.
		PropertiesUtil props = new PropertiesUtil("activo=verdadero\nuno=1\nno=yes\nvacio=\n");
		props.setProperty("nuevo", "valor con espacios");

		// Text from storeProperties, parsed again, keeps a value that contains spaces.
		PropertiesUtil copy = new PropertiesUtil(props.storeProperties());
		assertEquals("valor con espacios", copy.getProperty("nuevo"));
		// "verdadero" and "1" read as true, "yes" as false, and a missing key as false.
		assertTrue(copy.getBooleanProperty("activo"));
		assertTrue(copy.getBooleanProperty("uno"));
		assertFalse(copy.getBooleanProperty("no"));
		assertFalse(copy.getBooleanProperty("falta"));
		// An empty value takes the default; a present "yes" still gives false over a default of
		// true.
		assertTrue(copy.getBooleanProperty("vacio", true));
		assertFalse(copy.getBooleanProperty("no", true));

		Properties more = new Properties();
		more.setProperty("uno", "2");
		// merge overwrites keys that already exist.
		copy.merge(more);
		assertEquals("2", copy.getStringProperty("uno"));
		assertTrue(new PropertiesUtil("").isEmpty());
		assertEquals("José", new PropertiesUtil("nombre=José").getProperty("nombre"));
		// "\r\n" becomes a single marker, and decoding gives back only "\n", so CRLF does not
		// round-trip exactly.
		assertEquals("a_ESCPENTER_b", PropertiesUtil.encodeEnters("a\r\nb"));
		assertEquals("a\nb", PropertiesUtil.decodeEnters("a_ESCPENTER_b"));
	}

	@Test
	void commaSeparatedPropertiesForm() {
		// The comma form holds pairs such as "a=1,b=2".
		assertEquals("2", PropertiesUtil.getProperty("a=1,b=2", "b"));
		// A key listed without "=" gives null.
		assertNull(PropertiesUtil.getProperty("a=1,b,c=3", "b"));
		assertNull(PropertiesUtil.getProperty("a=1", "z"));
		// Empty items are skipped and keys without a value are still listed.
		assertEquals(List.of("a", "b", "c"), PropertiesUtil.getPropertiesName("a=1,,b=2,c"));
	}

	@Test
	void cacheEntriesExpireOnRead() throws InterruptedException {
		// A null level gives a WEAK cache, as checked below.
		SimpleCache cache = new SimpleCache("test", null);
		cache.put("siempre", "s");
		// A lifetime of 0 expires at once; the sleep makes sure the time has passed.
		cache.put("breve", "b", 0);
		cache.put("renovable", "r", 0);
		Thread.sleep(20);

		// containsKey still reports an expired entry, and only get drops it.
		assertTrue(cache.containsKey("breve"));
		assertNull(cache.get("breve"));
		assertFalse(cache.containsKey("breve"));
		assertEquals("s", cache.get("siempre"));
		// Removing an expired entry returns null rather than its old value.
		assertNull(cache.remove("renovable"));

		cache.put("renovable", "r", 0);
		Thread.sleep(20);
		cache.put("otro", "o", 60);
		// The expired "renovable" is not counted, so only "siempre" and "otro" remain.
		assertEquals(2, cache.entrySet().size());
		assertEquals(2, cache.size());
		// A get with a time renews the entry; the remaining time afterwards exceeds 60 000.
		assertEquals("o", cache.get("otro", 120L));
		assertTrue(cache.getRemainigTime("otro") > 60_000);
		// An entry stored without a lifetime has no remaining time.
		assertNull(cache.getRemainigTime("siempre"));
		assertEquals(SimpleCacheLevel.WEAK, cache.getCacheLevel());
		// Parts are joined with '|' and null is written as "null".
		assertEquals("a|1|null", SimpleCacheManager.buildKey("a", 1, null));
	}

	@Test
	void managerInvalidatesCachesUpToALevel() {
		SimpleCacheManager manager = SimpleCacheManager.getInstance();
		SimpleCache weak = manager.getCache("levels.weak");
		SimpleCache hard = manager.getCache("levels.hard", SimpleCacheLevel.HARD);
		SimpleCache never = manager.getCache("levels.never", SimpleCacheLevel.NEVER);
		// An existing cache is returned as it is, keeping the level it was created with.
		assertSame(hard, manager.getCache("levels.hard", SimpleCacheLevel.WEAK));
		weak.put("k", 1);
		hard.put("k", 1);
		never.put("k", 1);

		// Invalidating at WEAK leaves a HARD cache filled; HARD clears it.
		manager.invalidate("levels.hard", SimpleCacheLevel.WEAK);
		assertEquals(1, hard.size());
		manager.invalidate("levels.hard", SimpleCacheLevel.HARD);
		assertEquals(0, hard.size());
		// An unknown cache name is ignored without an error.
		manager.invalidate("levels.none", SimpleCacheLevel.HARD);

		// Passing NEVER clears neither cache here; HARD clears the weak cache, while the NEVER
		// cache keeps its entry.
		manager.invalidateAllCaches(SimpleCacheLevel.NEVER);
		assertEquals(1, weak.size());
		manager.invalidateAllCaches(SimpleCacheLevel.HARD);
		assertEquals(0, weak.size());
		assertEquals(1, never.size());
		// After invalidateAllCaches the weak cache is replaced by a new instance, while the NEVER
		// cache stays the same object.
		assertNotSame(weak, manager.getCache("levels.weak"));
		assertSame(never, manager.getCache("levels.never"));
	}
}
