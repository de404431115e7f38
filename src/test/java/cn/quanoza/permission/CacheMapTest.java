/*
 * Checks CacheMap against a 300 ms lifetime and a two-entry limit: each read renews an entry's
 * lifetime, and a put past the limit drops the least recently read entry.
 */
package cn.quanoza.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheMapTest {

	@Test
	public void entryExpiresAfterLastAccess() throws Exception {
		CacheMap<String, String> cache = new CacheMap<String, String>(300);
		cache.put("a", "1");
		Thread.sleep(200);
		assertEquals("1", cache.get("a"));
		// At 400 ms the entry is still expected, because this is past 300 ms from the put but only
		// 200 ms from the last read.
		Thread.sleep(200);
		assertEquals("1", cache.get("a"));
		Thread.sleep(400);
		assertNull(cache.get("a"));
	}

	@Test
	public void leastRecentlyUsedEntryIsDropped() {
		CacheMap<String, String> cache = new CacheMap<String, String>(60000, 2);
		cache.put("a", "1");
		cache.put("b", "2");
		// Reading a leaves b as the least recently used entry, so putting c past the limit of two
		// drops b.
		cache.get("a");
		cache.put("c", "3");
		assertEquals(2, cache.size());
		assertNull(cache.get("b"));
		assertEquals("1", cache.get("a"));
		assertEquals("3", cache.get("c"));
	}
}
