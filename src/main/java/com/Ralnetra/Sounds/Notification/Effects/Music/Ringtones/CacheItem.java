/*
 * Holds one item's file name, status, position and pin. The defaults mean no file, READY, position
 * 0 and not pinned.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of an AudioCacheMap. Its key is the audio's URL; the map sets everything it holds.
 */
public class CacheItem {

	public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String fileName = "";
	ItemStatus status = ItemStatus.READY;
	int position;
	boolean pinned;

	/**
	 * What a cache answers for a key it lacks.
	 */
	public static CacheItem empty() {
		// Returns a new object on every call, so changing it changes no map.
		return new CacheItem();
	}

	public String getFileName() {
		return fileName;
	}

	public ItemStatus getStatus() {
		return status;
	}

	public int getPosition() {
		return position;
	}

	public boolean isPinned() {
		return pinned;
	}
}
