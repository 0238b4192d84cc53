/*
 * Saves the cache registered under a name to the app's file of that same name, which
 * AudioCacheLoader reads back. The work runs on IntentService's worker thread while the service is
 * in the foreground. The result goes out as a local broadcast carrying FILENAME.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's files off the main thread. It is
 * started as a foreground service, and broadcasts SAVED, ERROR, or CANCELLED when no map is
 * registered under the name, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Its own notification id, apart from AudioCacheService's download notification.
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
		// Reads AudioCacheService's static registry. A name that was never registered there ends
		// as CANCELLED, and no file is written.
		AudioCacheMap cacheMap = AudioCacheService.getCache(filename);

		String action = "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";
		if (cacheMap == null) {
			action = "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";
		} else {
			try {
				cacheMap.save(getFileStreamPath(filename));
			} catch (Exception e) {
				// Any exception from building the JSON or writing the file ends as ERROR.
				action = "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";
			}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
