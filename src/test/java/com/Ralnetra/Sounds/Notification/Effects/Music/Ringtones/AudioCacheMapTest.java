/*
 * Checks AudioCacheMap on its own, with tmpdir pointed at the test app's cache folder. This gives
 * getDirectory, and the disk checks in generateFileName, a real folder to use.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The rules of the cache map that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

	private String tmpdir;

	@Before
	public void setUp() {
		// setProperty returns the previous value, which is kept so tearDown can restore it.
		tmpdir = System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
	}

	@After
	public void tearDown() {
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	@Test
	public void theLeastRecentlyUsedUnpinnedItemLeavesFirst() {
		// Traced with maxSize 3: pinned, used and unused are set in that order, and getItem then
		// moves used to the end. Adding new makes four items, so trim skips pinned and drops
		// unused, the oldest unpinned item.
		AudioCacheMap map = new AudioCacheMap(3, null);
		map.setCached("pinned", true);
		map.setStatus("used", CacheItem.ItemStatus.READY);
		map.setStatus("unused", CacheItem.ItemStatus.READY);
		map.getItem("used");
		map.setPosition("new", 1);

		assertTrue(map.hasKey("pinned"));
		assertTrue(map.hasKey("used"));
		assertFalse(map.hasKey("unused"));
		assertTrue(map.hasKey("new"));
	}

	@Test
	public void mergeAddsOnlyTheItemsThisMapLacks() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setStatus("both", CacheItem.ItemStatus.DOWNLOADED);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setStatus("both", CacheItem.ItemStatus.ERROR);
		other.setPositionStatus("new", 5, CacheItem.ItemStatus.QUEUED);
		other.setCached("new", true);
		other.setFileName("new", "new.mp3");

		// The key both keeps map's own DOWNLOADED status, while new arrives with every field
		// copied.
		map.merge(other);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, map.getItem("both").getStatus());
		CacheItem item = map.getItem("new");
		assertEquals(CacheItem.ItemStatus.QUEUED, item.getStatus());
		assertEquals(5, item.getPosition());
		assertTrue(item.isPinned());
		assertEquals("new.mp3", item.getFileName());
	}

	@Test
	public void generatedFileNamesKeepTheExtensionAndTakeNoUsedName() throws Exception {
		AudioCacheMap map = new AudioCacheMap(10, null);
		File folder = new File(map.getDirectory());
		folder.mkdirs();
		// The query is not part of the last segment, and the empty folder leaves the plain name
		// free.
		assertEquals("bell.mp3", map.generateFileName("http://127.0.0.1/a/bell.mp3?x=1"));

		assertTrue(new File(folder, "bell.mp3").createNewFile());
		// bell.mp3 now exists on disk, so the first free name is bell-1.mp3. With bell-1.mp3 then
		// held by an item, a different URL ending in bell.mp3 gets bell-2.mp3.
		map.setFileName("http://127.0.0.1/a/bell.mp3", map.generateFileName("http://127.0.0.1/a/bell.mp3"));
		assertEquals("bell-1.mp3", map.getItem("http://127.0.0.1/a/bell.mp3").getFileName());
		assertEquals("bell-2.mp3", map.generateFileName("http://127.0.0.1/b/bell.mp3"));
	}
}
