/*
 * Handles one download per request on IntentService's worker thread. It checks the HTTP status and
 * the content type before opening the target file, then streams the body to disk. It sends a
 * progress broadcast after every read. Each broadcast copies all of the request's extras through
 * reply, so the receiver gets FROM_URI, TO_PATH and whatever else the request carried. Error
 * broadcasts add ERROR_MESSAGE.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH off the main thread. It broadcasts DOWNLOADING, PROGRESS,
 * then DOWNLOADED or ERROR, each carrying the request's extras back to AudioCacheService.
 */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		File file = new File(intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH"));

		// DOWNLOADING always goes first, even when nothing will be fetched.
		send(intent, "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");

		// Without OVERWRITE a file already at TO_PATH stays as it is.
		if (!intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false) && file.exists()) {
			send(intent, "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
			return;
		}

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI")).openConnection();
			String accept = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();
			// Only 2xx passes. For example, a 404 sends an ERROR message starting "HTTP 404" and
			// returns before the file is opened, so no file is made.
			if (code < 200 || code >= 300) {
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}

			String type = connection.getContentType();
			// The parameters are cut off and the rest is lowercased, so "text/html; charset=utf-8"
			// is compared as "text/html". A missing header compares as an empty string.
			String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				sendError(intent, "Unacceptable content type " + type);
				return;
			}

			// Holds -1 when the server sends no length, and that value is passed on as
			// TOTAL_BYTES.
			long totalBytes = connection.getContentLength();
			long progressBytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// Each read brings at most 8192 bytes and sends one PROGRESS with the running
				// total. For example, 32000 bytes take at least four reads.
				for (int count; (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					progressBytes += count;

					Intent progress = reply(intent, "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
					progress.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", totalBytes);
					LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
				}
			}

			send(intent, "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");

		} catch (IOException e) {
			// No partial file is left behind.
			file.delete();
			sendError(intent, e.toString());
		} finally {
			// Runs on the early returns as well as after success or failure.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent reply(Intent request, String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so each reply can be matched to its request.
		intent.putExtras(request);
		return intent;
	}

	private void send(Intent request, String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, action));
	}

	private void sendError(Intent request, String message) {
		Intent intent = reply(request, "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
		intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
