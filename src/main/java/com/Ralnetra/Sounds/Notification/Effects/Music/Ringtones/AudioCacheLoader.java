/*
 * Loads one saved cache file on IntentService's worker thread and hands the result to
 * AudioCacheService's static registry. It then reports the outcome with a local broadcast. Each
 * request gets exactly one broadcast, and it always carries FILENAME, so a receiver can match the
 * answer to the file it asked for.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Reads the AudioCacheMap saved under FILENAME in the app's files off the main thread and
 * registers it with AudioCacheService.putCache. It broadcasts LOADED, FILE_NOT_FOUND or ERROR,
 * each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
		File file = getFileStreamPath(filename);

		String action = "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";
		// A missing file is not an error: it ends as FILE_NOT_FOUND, and nothing is registered.
		if (!file.exists()) {
			action = "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else {
			try {
				// Any exception from reading or parsing ends as ERROR, and putCache is then never
				// reached. That includes an unknown status name.
				AudioCacheService.putCache(filename, AudioCacheMap.load(file));
			} catch (Exception e) {
				action = "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";
			}
		}

		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
		// MERGE_AND_DELETE is only echoed back, and it reads false when the request lacked it.
		result.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE",
			intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
