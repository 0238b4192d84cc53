/*
 * Finds the cache for AUDIO_CACHE_FILENAME, changes it and saves it again, all on IntentService's
 * worker thread while the service is in the foreground. It looks in the in-memory registry first,
 * then the saved file, and otherwise starts a new empty map. The download's key gets its file
 * name, then a pin, then DOWNLOADED, and the map is written back under the same name. A success
 * broadcast returns the autoplay choice so the receiver can act on it. A failure broadcast carries
 * only KEY.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache that is not AudioCacheService's current one: KEY becomes
 * pinned and DOWNLOADED at PATH's file in the cache saved under AUDIO_CACHE_FILENAME, which is
 * saved again. It is started as a foreground service, and broadcasts SAVED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Its own notification id, apart from AudioCacheService's and AudioCacheSaver's.
		startForeground(3, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// AUDIO_CACHE_FILENAME names the cache to change, KEY names the item and PATH names the
		// downloaded file.
		String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
		String path = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

		Intent result = new Intent("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
		try {
			// The cache in memory, else the one saved under the name; one not saved yet starts empty.
			File file = getFileStreamPath(filename);
			// An in-memory cache is changed in place, so the registry and the file agree after the
			// save.
			AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
			if (cacheMap == null) {
				cacheMap = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
			}

			// Only PATH's last part is stored, and getFilePath later joins it with getDirectory.
			cacheMap.setFileName(key, new File(path).getName());
			cacheMap.setCached(key, true);
			// Status is set last, so a status listener hears DOWNLOADED only after the name and
			// the pin are in place.
			cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			cacheMap.save(file);

			// These extras are added only after a successful save. When anything above throws, the
			// broadcast goes out as ERROR without them.
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
			result.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
			result.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY",
				intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false));
			result.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);

		} catch (Exception e) {
			// On failure only the action changes. KEY is added below in both cases.
			result.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
		}

		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
