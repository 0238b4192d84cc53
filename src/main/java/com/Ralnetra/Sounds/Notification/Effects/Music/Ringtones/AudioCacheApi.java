/*
 * Declares the calls that a client bound to the audio cache can make. It can queue or start a
 * download by key, read an item, its file and the cache folder, and change an item's status,
 * position or pin. It can also delete an item's cached file. ItemStatusListener is the callback
 * that AudioCacheMap calls after each status change.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService.
 */
public interface AudioCacheApi {

	interface ItemStatusListener {
		void onStatusChanged(String key, CacheItem.ItemStatus status);
	}

	boolean queueDownload(String key);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	String getCacheDirectory();

	CacheItem getItem(String key);

	boolean isCached(String key);

	boolean hasFile(String uri);

	String getFilePath(String uri);

	String getTargetName(String uri);

	void setItemPositionStatus(String key, int position, CacheItem.ItemStatus status);

	void setItemStatus(String key, CacheItem.ItemStatus status);

	void setItemPosition(String key, int position);

	void setItemPinned(String key, boolean pinned);

	boolean deleteCache(String key);
}
