package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A background AudioCache.
 *
 * It's kept synchronized with file storage via AudioCacheLoader and AudioCacheSaver.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	////////////////////////////////////////////////////////////////////////////
	// Static

	private static Map<String, AudioCacheMap> caches;

	private static final int MAX_CACHE_SIZE = 1024;
	static int getMaxCacheSize() { return MAX_CACHE_SIZE; }

	static public void putCache(String filename, AudioCacheMap cacheMap) {
		// Null or empty names are ignored. A null map removes the entry for the name.
		if (filename == null || filename.length() <= 0) { return; }
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (caches != null) {
			if (cacheMap != null) {
				caches.put(filename, cacheMap);
			} else {
				caches.remove(filename);
			}
		}
	}

	static boolean wasNotFound(Context context, String filename) {

		// filename must not be null. An empty name gives false.
		if (filename.length() > 0) {

			// This uses the same preferences file and "notfound_" prefix that markNotFound writes.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {

				return prefs.getBoolean("notfound_" + filename, false);
			}
		}
		return false;
	}

	////////////////////////////////////////////////////////////////////////////
	// Variables

	private int activeDownloads;

	// Track timing of changes

	private long lastChangeTime;

	private long lastSaveTime;

	// pendingUrls are all the URLs that we want downloaded; not just the currently active one

	private Set<String> pendingUrls;

	// currentFile is the filename of the AudioCache we're currently working with
	// (such as when downloading, saving, or loading)
	// - this is used for occasional saves.
	// - it's also used to determine whether downloads should be taken into account even when
	//   currentFile is no longer the active file.

	String currentFile = "";

	private String savingFile;
	private String loadingFile;
	private String pendingLoadFile = "";

	/**
	 * This relays the map's delete results as DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(final String key, final String path, boolean success) {

			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	// cacheMap is a handy reference to the current cacheMap

	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), mapListener);

	private AudioCacheApi.ItemStatusListener itemListener = new ItemStatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.ItemStatus status) {
			// Every status change stamps lastChangeTime, which is what makes hasPendingChanges
			// true.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
			intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};

	private ItemStatusListener statusListener;

	////////////////////////////////////////////////////////////////////////////
	// Receivers for various broadcasts

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {

				String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {

					// Record the time so we can compare with the next change to know if
					// it has been modified or not since its most recent save.

					lastSaveTime = System.currentTimeMillis();

					Intent i = new Intent();
					i.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(i);

					// savingFile is cleared on every outcome, so startSaving will accept this file
					// again.
					savingFile = "";

					// A load deferred in pendingLoadFile starts only once the save has ended.
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}

			} else if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {

					broadcastCancelled(filename);

					savingFile = "";

					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}

			} else if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

				if (filename != null && filename.equals(savingFile)) {

					broadcastError();

					savingFile = "";

					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadCache(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}

		}
	}

	/**
	 * SAVED from the updater counts as a finished download for keys still in pendingUrls.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}
				String path = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

				// Check for autoplay

				if (intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						// A cancelled PendingIntent is ignored, and the download still counts as
						// done.
						try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
					}
				}

				// Only keys still in pendingUrls count against activeDownloads. A save for a key
				// that is not downloading is only broadcast.
				if (isDownloading(key)) {

					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							// An empty set is replaced by null. isDownloading and addPendingUrl
							// both handle null.
							pendingUrls = null;
						}
					}

					// Notify the caller that the file is downloaded

					broadcastDownloaded(key, path);

					// Check if this completes all active downloads

					activeDownloads--;
					// Each startForegroundNotification adds one to activeDownloads, and each
					// finished, cancelled or failed download removes one. At zero the cache is
					// saved if it changed and the foreground notification is dismissed. The clamp
					// stops extra completions from driving the count negative: 1 start and 2
					// completions leave 0, not -1.
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Save to local storage

						saveCurrentCache();

						// Dismiss the download progress notification

						stopForeground(true);
					}

				} else {

					// If we're not in the middle of downloading it, then a successful
					// update counts too!

					broadcastDownloaded(key, path);
				}

			} else if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}

				if (isDownloading(key)) {

					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					// Check if this completes all active downloads

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Save to local storage

						saveCurrentCache();

						// Dismiss the download progress notification

						stopForeground(true);
					}
				}

			} else if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
				if (key == null || key.length() <= 0) {
					return;
				}

				if (isDownloading(key)) {

					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}

					// Check if this completes all active downloads

					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;

						// Save to local storage

						saveCurrentCache();

						// Dismiss the download progress notification

						stopForeground(true);
					}
				}
			}

		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {

				String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");

				if (filename != null && filename.length() > 0) {

						// If only a merge and delete operation on a file

					if (intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {

						boolean filesChanged = false;

						if (filename != null && filename.length() > 0) {

							if (!filename.equals(currentFile)) {

								// Get ready to merge this cache with the current one

								AudioCacheMap mergeCache = getCache(filename);
								if (mergeCache != null) {

									// Set up listeners for this cache

									mergeCache.deleteListener = mapListener;
									mergeCache.statusListener = itemListener;

									// Switch to the new cache

									if (mergeCache != cacheMap && cacheMap != null) {
										mergeCache.merge(cacheMap);
									}

									// merge is called on the file's cache with the current map as
									// its argument. The file's cache then becomes the current map
									// and is registered under currentFile, not under the merged
									// file's name.
									cacheMap = mergeCache;
									putCache(currentFile, cacheMap);

									// Delete the file

									File file = getFileStreamPath(filename);
									String path = file.getAbsolutePath();
									if (file.exists()) {
										new FileDeleter(new FileDeleter.DeleteCallback() { @Override public void onComplete(boolean success) {} }).execute(path);
									}

									// The merged file is flagged so wasNotFound reports it. It is
									// also dropped from the static caches, so getCache returns
									// null for it and it cannot be merged a second time.
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0 && caches != null) {
										caches.remove(filename);
									}

									filesChanged = true;
								}
							}
						}

						// Flag last change as now if filemap has changed since
						// a pending save will then occur

						if (filesChanged) {
							// Stamping the change time makes hasPendingChanges true, so the next
							// saveCurrentCache writes the merged map.
							lastChangeTime = System.currentTimeMillis();

							// Broadcast that the filemap loaded

							broadcastLoaded(filename);
						}

					} else {

						// A load result is applied only when it is for currentFile. Any other file
						// is only loaded into memory (getCache has it), and its load ends here.
						if (filename.equals(currentFile)) {

							// Now switch to using this file

							switchCache(filename, true);
							if (filename.equals(pendingLoadFile)) { pendingLoadFile = ""; }

							// Flag last change as now if filemap has changed since
							// a pending save will then occur

							lastChangeTime = System.currentTimeMillis();

							// Broadcast that the filemap loaded

							broadcastLoaded(filename);

							loadingFile = "";
						} else if (filename.equals(loadingFile)) {
							loadingFile = "";
						}
					}
				}

			} else if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

				String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {

					broadcastCancelled(filename);

					loadingFile = "";
				}

			} else if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

				String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// During a merge a missing file is only flagged, and no error is broadcast.
				if (intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {

					markNotFound(AudioCacheService.this, filename);

				} else {

					if (filename != null && filename.equals(loadingFile)) {

						broadcastError();

						loadingFile = "";
					}
				}

			} else if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {

				String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
				// Errors during a merge are ignored. Other errors are reported only for the file
				// being loaded.
				if (!intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false)) {

					if (filename != null && filename.equals(loadingFile)) {

						broadcastError();

						loadingFile = "";
					}
				}
			}

		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Check whether the event is for our current file.

			String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
			boolean forCurrentCache = false;
			// The AUDIO_CACHE_FILENAME extra is stamped with currentFile by download(), so an
			// event matches the current cache only if currentFile has not changed since the
			// request. Events for another cache are still applied here when the current map
			// already has the key.
			if (filename != null && filename.equals(currentFile)) {
				forCurrentCache = true;
			}

			// DOWNLOADING EVENT

			if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				// Make appropriate updates to the cacheMap if this was for the current cache

				String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentCache || cacheMap.hasKey(key))) {

					String path = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

					cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);

					// Add this key to the pending map now, since we know it is downloading

					addPendingUrl(key);

					// Broadcast the download progress

					Intent i = new Intent();
					i.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
					i.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(i);
				}
			}

			// DOWNLOADED EVENT

			if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				// Make appropriate updates to the cacheMap if this was for the current cache

				String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentCache || cacheMap.hasKey(key))) {

					String path = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

					cacheMap.setCached(key, true);
					cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);

					// Check for autoplay

					if (intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); } catch (PendingIntent.CanceledException e) { }
						}
					}

					// Notify the caller that the file is downloaded
					// (which is _regardless_ of whether this is for the active AudioCache)

					boolean updateForegroundService = false;
					// This test must run before the key is removed from pendingUrls below. Once
					// the key is removed, isDownloading(key) is false and the finished download
					// would never be taken off activeDownloads.
					if (forCurrentCache || isDownloading(key)) {

						// Update foreground service when appropriate

						updateForegroundService = true;

						// Remove the key from the pending map

						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
					}

					broadcastDownloaded(key, path);

					// Check if this completes all active downloads

					if (updateForegroundService) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Save to local storage

							saveCurrentCache();

							// Dismiss the download progress notification

							stopForeground(true);
						}
					}
				}

				// Update an audio cache in the AudioCacheUpdater

				if (!forCurrentCache) {

					String path = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
					if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty()
						&& path != null && !path.isEmpty()) {

						Intent updateIntent = new Intent("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", filename);
						updateIntent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", key);
						updateIntent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);
						// On API 26+ a service started this way must call startForeground shortly
						// after it starts.
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}
			}

			// PROGRESS EVENT

			if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {

				// Make appropriate updates to the cacheMap if this was for the current cache

				String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentCache || cacheMap.hasKey(key))) {

					long progressBytes = intent.getLongExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);

					// Build a notification with the current progress
					// and a short filename (without the path)

					String filepath = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
					String shortFilename = "";
					if (filepath != null) {
						// This keeps the part after the last '/', or failing that after the last
						// '\\'. For example, "/cache/a/tone.mp3" gives "tone.mp3", and a path with
						// neither separator is shown whole.
						int lastSlashIndex = filepath.lastIndexOf('/');
						if (lastSlashIndex < 0) {
							lastSlashIndex = filepath.lastIndexOf('\\');
						}
						if (lastSlashIndex >= 0) {
							shortFilename = filepath.substring(lastSlashIndex + 1);
						} else {
							shortFilename = filepath;
						}
					}

					Notification notification = getNotificationBuilder()
							.setContentText(shortFilename)
							.setProgress((int) totalBytes, (int) progressBytes, false)
							.build();

					// This uses the same id as startForeground, so progress updates replace the
					// foreground notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// CANCELLED EVENT

			if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {

				// Make appropriate updates to the cacheMap if this was for the current cache

				String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentCache || cacheMap.hasKey(key))) {

					cacheMap.setStatus(key, CacheItem.ItemStatus.CANCELLED);

					if (forCurrentCache || isDownloading(key)) {

						// Remove the key from the pending map

						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						// Check if this completes all active downloads

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Save to local storage

							saveCurrentCache();

							// Dismiss the download progress notification

							stopForeground(true);
						}
					}
				}
			}

			// ERROR EVENT

			if ("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {

				// Make appropriate updates to the cacheMap if this was for the current cache

				String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
				if (key != null && key.length() > 0 && (forCurrentCache || cacheMap.hasKey(key))) {

					cacheMap.setStatus(key, CacheItem.ItemStatus.ERROR);

					// Provide more details if available

					String details = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
					if (details != null && details.length() > 0) {

						// Broadcast an error (which is _regardless_ of whether
						// this is for the active AudioCache)

						broadcastErrorMessage(key, details);

					} else {

						broadcastError();
					}

					// Check if this completes all active downloads

					if (forCurrentCache || isDownloading(key)) {

						// Remove the key from the pending map

						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}

						// Check if this completes all active downloads

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;

							// Save to local storage

							saveCurrentCache();

							// Dismiss the download progress notification

							stopForeground(true);
						}
					}
				}
			}

		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Broadcasts

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent errIntent = new Intent();
		errIntent.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
		broadcastManager.sendBroadcast(errIntent);
	}

	final void broadcastErrorMessage(String key, String error) {
		Intent errIntent = new Intent();
		errIntent.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", error);
		errIntent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", key);
		broadcastManager.sendBroadcast(errIntent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
		intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
		intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
		intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	private boolean hasPendingChanges() {
		// The comparison is strictly greater, so a change stamped in the same millisecond as the
		// save counts as saved.
		return (lastChangeTime > lastSaveTime);
	}

	private void saveCurrentCache() {
		// This saves only when something changed after the last successful save. While currentFile
		// is empty, startSaving does nothing.
		if (hasPendingChanges()) {

			// Start save operation

			saveCache(currentFile);
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Notification

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;

	private NotificationCompat.Builder getNotificationBuilder() {

		// The builder is created once and reused, so each caller's setContentText overwrites the
		// shared builder. Its channel id "audio_cache" must match the one in
		// createNotificationChannel.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}

	/**
	 * This is called only on API 26+. The channel is low importance, secret on the lock screen,
	 * and has no badge, lights or vibration.
	 */
	@RequiresApi(Build.VERSION_CODES.O)
	private void createNotificationChannel() {

		//Create the notification channel, but only on API 26+ because
		//the NotificationChannel class is new

		CharSequence name = getString(R.string.audio_manager_notification_channel);
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, importance);

		//Adjust the notification channel further

		notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
		notificationChannel.setShowBadge(false);
		notificationChannel.enableLights(false);
		notificationChannel.enableVibration(false);

		//Submit the notification channel to the notification manager

		notificationManager.createNotificationChannel(notificationChannel);
	}

	private void startForegroundNotification(Notification notification) {
		// Each call counts one download. The receivers undo it when the download completes, and
		// download() when it queues none.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate() {
		super.onCreate();

		// Get the local broadcast manager to broadcast intents to the rest of the app

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Get a reference to the notification manager for later use

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Connectivity.context = getApplicationContext();

		// Create notification channel as needed

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
		}

		// Start up the cacheMap

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), mapListener);
		}
		// Listeners are attached only after any EMPTY map has been replaced.
		cacheMap.statusListener = itemListener;

		// Start up the downloader receiver

		if (downloaderReceiver == null) {
			// broadcastManager must already be set above before any receiver is registered.
			IntentFilter filter = new IntentFilter("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Start up the saver receiver

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// savingFile and loadingFile start empty, so no leftover name blocks the first
				// save or load.
				savingFile = "";
			}
		}

		// Start up the loader receiver

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		// Start up the updater receiver

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Both intent and its action must be non-null. With START_NOT_STICKY the system does not
		// restart a killed service with a null intent.
		String action = intent.getAction();

		if (action.equals("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START")) {

		} else if (action.equals("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE")) {

			String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
			// does nothing.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			// With ONLY_IF_CHANGED, the save is skipped when nothing changed since the last
			// successful save.
			boolean onlyIfChanged = intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
			if (!onlyIfChanged || hasPendingChanges()) {

					saveCache(filename);
			}

		} else if (action.equals("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE")) {

			// Determine whether a specific filename has been provided (and thus, a cacheMap)
			// or if we should just load the default cacheMap.

			String filename = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
			// A missing or empty FILENAME falls back to currentFile. If both are empty, loadCache
			// does nothing.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}

			loadCache(filename);

		} else if (action.equals("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM")) {

			// Each of STATUS, POSITION and PINNED is applied when given.
			String key = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
			String status = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS");
			boolean hasPosition = intent.hasExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.POSITION");
			int position = intent.getIntExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.POSITION", 0);
			if (key != null && key.length() > 0) {
				if (status != null && hasPosition) {
					setItemPositionStatus(key, position, CacheItem.ItemStatus.valueOf(status));
				} else if (status != null) {
					setItemStatus(key, CacheItem.ItemStatus.valueOf(status));
				} else if (hasPosition) {
					setItemPosition(key, position);
				}
				if (intent.hasExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.PINNED")) {
					setItemPinned(key, intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.PINNED", false));
				}
			}

		} else if (action.equals("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {

			String url = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");

			download(url, overwrite, autoplay, autoplayIntent);

		} else if (action.equals("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {

			String url = intent.getStringExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
			deleteCache(url);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onDestroy() {

		// Unregister any intent receivers we're managing

		if (downloaderReceiver != null) {
			// The receivers are removed before the final save below, so that save's SAVED
			// broadcast no longer reaches this service.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save the file list

		saveCurrentCache();

		// Clean up the map listener

		if (cacheMap != null) {
			// The map may still be held in the static caches after the service is gone. Detaching
			// the listeners keeps it from calling back into the destroyed service.
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		// Complete the destroyal

		super.onDestroy();
	}

	////////////////////////////////////////////////////////////////////////////
	// AudioCacheApi

	public final boolean queueDownload(String key) {

		return download(key, false, false, null);
	}

	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

		// If downloading the url, then this is ok.

		if (isDownloading(key)) {
			// A key already in pendingUrls returns true at once, without another foreground start
			// or count.
			return true;
		}

		// Start foreground service

		startForegroundNotification(getNotificationBuilder().setContentText("").build());

		// Make sure we have a cache

		if (cacheMap != null && key != null && key.length() > 0) {

			// If the cache map has the key, then we're done (unless we are to overwrite).

			if (!overwrite && cacheMap.hasFile(key)) {

				// Without overwrite, a stored file that exists on disk ends the request here as
				// success.
				String path = cacheMap.getFilePath(key);

				// If the file already exists, then that's the same as success
				// and so there's nothing more to do.

				if (new File(path).exists()) {

					// The existing file gets status READY and an ALREADY_IN_CACHE broadcast
					// instead of a download.
					cacheMap.setStatus(key, CacheItem.ItemStatus.READY);

					broadcastAlreadyInCache(key, path);

					endDownload();
					return true;
				}
			}

			// With no connection nothing is queued and false is returned. False is also returned
			// for a null or empty key or a null cacheMap.
			if (Connectivity.isConnected()) {

				// We'll save the key to disk when we get confirmation from the downloader service.

				cacheMap.setStatus(key, CacheItem.ItemStatus.QUEUED);

				// Make sure we have our caching directory

				(new File(cacheMap.getDirectory())).mkdirs();

				// Save the filename of the path for this key

				String path = cacheMap.generateFileName(key);
				// The generated name is stored before the intent is built, because TO_PATH is read
				// back from the map.
				cacheMap.setFileName(key, path);

				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", key);
				intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getFilePath(key));
				intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
				// The current cache's name travels with the request so that FileDownloaderReceiver
				// can tell whether the result belongs to the active cache.
				intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFile);

				intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());

				if (autoplayIntent != null) {
					intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
				}

				intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);

				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

				startService(intent);

				// The key is added after the downloader starts. Until a completion event removes
				// it, repeat requests for this key return true early.
				addPendingUrl(key);

				return true;
			}
		}

		endDownload();
		return false;
	}

	/**
	 * Undoes the count of a download() that queued nothing, as the receivers do for a finished one.
	 */
	private void endDownload() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrentCache();
			stopForeground(true);
		}
	}

	final boolean isDownloading(String key) {
		// This returns false for a null key or while nothing is pending.
		return (pendingUrls != null && key != null && pendingUrls.contains(key));
	}

	private void addPendingUrl(String key) {
		if (pendingUrls == null) {
			// ArraySet ignores duplicates, so re-adding a pending key leaves one entry.
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(key);
	}

	public final String getCacheDirectory() {
		// These accessors return neutral values when cacheMap is null, which is the case after
		// onDestroy.
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.hasKey(key);
		}
		return false;
	}

	public final boolean hasFile(String uri) {
		if (cacheMap != null) {
			return cacheMap.hasFile(uri);
		}
		return false;
	}

	public final String getFilePath(String uri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(uri);
		}
		return "";
	}

	public final String getTargetName(String uri) {
		if (cacheMap != null) {
			return cacheMap.getTargetName(uri);
		}
		return "";
	}

	public final void setItemPositionStatus(String key, int position, CacheItem.ItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setPositionStatus(key, position, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.ItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	public final void setItemPosition(String key, int position) {
		if (cacheMap != null) {
			cacheMap.setPosition(key, position);
		}
	}

	public final void setItemPinned(String key, boolean pinned) {
		if (cacheMap != null) {
			cacheMap.setCached(key, pinned);
		}
	}

	public final boolean deleteCache(final String key) {
		// This needs a non-empty key, a connection and a stored file for the key. Otherwise it
		// returns false and nothing changes. It returns true even when the path is empty and
		// nothing is deleted.
		if (cacheMap != null && key != null && key.length() > 0 && Connectivity.isConnected() && cacheMap.hasFile(key)) {

			// See where the file is located

			final String path = cacheMap.getFilePath(key);

			// Delete the file

			if (path != null && path.length() > 0) {

				if ((new File(path)).exists()) {

					final AudioCacheMap map = cacheMap;
					new FileDeleter(new FileDeleter.DeleteCallback() {

						@Override
						public void onComplete(boolean success) {

							// This runs when the deleter completes, on the map that held the file,
							// even once the service has gone.
							if (success) {
								map.setCached(key, false);
								map.setStatus(key, CacheItem.ItemStatus.READY);
								
								broadcastDeleted(key, path);
								
							} else {
								
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}

					}).execute(path);


				} else {

					// If the file is already gone, the entry is only unpinned and set READY, with
					// no DELETED broadcast.
					cacheMap.setCached(key, false);
					cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
				}
			}

			return true;
		}

		return false;
	}

	final void saveCache(String filename) {
		startSaving(filename, cacheMap);
	}

	final void loadCache(String filename) {

		// A repeat request for the file already loading is ignored. loadingFile is cleared only by
		// the loader receiver.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
			// A load asked for while a save runs waits in pendingLoadFile; the saver receiver
			// starts it once the save ends.
			if (savingFile != null && savingFile.length() > 0) {
				pendingLoadFile = filename;
				return;
			}

			Intent intent = new Intent(this, AudioCacheLoader.class);

			intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

			// loadingFile is set before the loader starts, so its LOADED, CANCELLED or ERROR
			// result can be matched.
			loadingFile = filename;

			startService(intent);

			if (filename.equals(pendingLoadFile)) { pendingLoadFile = ""; }
		}
	}

	final void switchCache(String filename, boolean merge) {

		// A new AudioCache has been loaded from local storage.

		AudioCacheMap newCache = getCache(filename);

		// If the static caches have no map for this name, a fresh map is registered under it and a
		// load is requested.
		if (newCache == null) {

			cacheMap = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), mapListener);
			cacheMap.statusListener = itemListener;

			// Put the new cache in the map

			putCache(filename, cacheMap);

			// Now trigger the load to complete the wake up

			loadCache(filename);

		} else {

			// Otherwise, we can just switch to the new one

			// Assign our same listeners to it

			newCache.deleteListener = mapListener;
			newCache.statusListener = itemListener;

			// Now let's merge it into the current cache

			if (merge && cacheMap != null && newCache != cacheMap) {
				// The previous map is passed to merge on the new one, which then becomes current.
				newCache.merge(cacheMap);
			}

			cacheMap = newCache;
		}

		// currentFile is updated on both paths, after cacheMap.
		currentFile = filename;
	}

	static public AudioCacheMap getCache(String filename) {
		if (filename != null && filename.length() > 0 && caches != null) {
			// This returns null for a null or empty name, or before any putCache has run.
			return caches.get(filename);
		}
		return null;
	}

	static private void markNotFound(Context context, String filename) {

		if (filename != null && filename.length() > 0) {

			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {

				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {

					editor.putBoolean("notfound_" + filename, true);
					// apply writes in the background. A later wasNotFound still sees the new value
					// at once.
					editor.apply();
				}
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;

	LocalBroadcastManager broadcastManager;

	////////////////////////////////////////////////////////////////////////////

	private void startSaving(String filename, AudioCacheMap audioCache) {

		// A second save of the file already being saved is ignored until the saver reports back.
		if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(savingFile)) {

			Intent intent = new Intent(this, AudioCacheSaver.class);

			// The map is registered under filename in the static caches before the saver is
			// started.
			putCache(filename, audioCache);

			intent.putExtra("com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);

			savingFile = filename;

			ContextCompat.startForegroundService(this, intent);
		}
	}

}
