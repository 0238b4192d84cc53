/*
 * Keeps one cache's items in an access-ordered LinkedHashMap, guarded by the map's own lock. Each
 * setter changes an item under the lock and then calls trim after releasing it. Status setters
 * also notify statusListener once trimming is done. trim chooses its victims under the lock but
 * deletes their files through FileDeleter afterwards, so no listener or disk work runs while the
 * map is locked. generateFileName checks both the disk and the items, so a generated name is free
 * in both places. save and load write and read the items in iteration order, so a reload restores
 * the same recency order.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AudioCache: the CacheItems of one cache file by key (the audio's URL), least recently used
 * first. Past maxSize the least recently used unpinned items leave, and their files are deleted.
 *
 * Its saved form, shared by AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, is a JSON
 * array of the items in that order.
 */
public class AudioCacheMap {

	/**
	 * Called on the main thread through FileDeleter for each trimmed item whose file existed. It
	 * receives the key, the full path and whether the delete worked.
	 */
	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean success);
	}

	/**
	 * With maxSize 0, any change that trims drops every unpinned item at once.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Either listener may be null, and then its event is dropped.
	 */
	DeleteListener deleteListener;
	AudioCacheApi.ItemStatusListener statusListener;

	private final int maxSize;
	/**
	 * The true flag selects access order: get and put move a key to the end, so iteration runs
	 * from least to most recently used. containsKey does not move a key, so hasKey leaves the
	 * order alone.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, DeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean hasKey(String key) {
		return items.containsKey(key);
	}

	/**
	 * Counts as a use and moves the key to the most recent end. A missing key gets a fresh empty
	 * item that is not stored.
	 */
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized boolean hasFile(String key) {
		return getItem(key).fileName.length() > 0;
	}

	public synchronized String getFilePath(String key) {
		String fileName = getItem(key).fileName;
		// The path is joined with getDirectory on every call, so a changed tmpdir moves every
		// path. An item with no file name gives an empty string.
		return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
	}

	/**
	 * The folder for the audio files: Android names the app's cache folder in java.io.tmpdir.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/**
	 * A name for the key's file in getDirectory that no file there and no item here has yet. It is
	 * the URL's last segment, with "-1", "-2"... before its extension where that name is taken.
	 */
	public synchronized String generateFileName(String key) {
		String target = getTargetName(key);
		int dot = target.lastIndexOf('.');
		// The test dot > 0 keeps a leading dot in the stem. For example, ".mp3" has no extension,
		// while "a.b.mp3" splits into "a.b" and ".mp3".
		String stem = (dot > 0) ? target.substring(0, dot) : target;
		String extension = (dot > 0) ? target.substring(dot) : "";
		// An empty target, such as a URL with no path, becomes the stem "audio".
		if (stem.length() == 0) {
			stem = "audio";
		}
		String fileName = stem + extension;
		// Example: with bell.mp3 on disk and bell-1.mp3 held by an item, the loop tries bell.mp3
		// and then bell-1.mp3, and returns bell-2.mp3.
		for (int i = 1; isTaken(fileName); i++) {
			fileName = stem + "-" + i + extension;
		}
		return fileName;
	}

	/**
	 * This method does not lock. It reads items, so its caller holds the lock, as generateFileName
	 * does.
	 */
	private boolean isTaken(String fileName) {
		if (new File(getDirectory(), fileName).exists()) {
			return true;
		}
		for (CacheItem item : items.values()) {
			if (fileName.equals(item.fileName)) {
				return true;
			}
		}
		return false;
	}

	public void setFileName(String key, String fileName) {
		synchronized (this) {
			// A null name becomes empty, which means no file. A new key may push the map past
			// maxSize, which is why trim follows once the lock is released.
			item(key).fileName = (fileName != null) ? fileName : "";
		}
		trim();
	}

	/**
	 * The name the sound goes by: the last segment of the URL's path.
	 */
	public String getTargetName(String uri) {
		// Uri keeps the query out of the path, so a URL ending in bell.mp3?x=1 gives bell.mp3. A
		// null URI or a URI with no segment gives an empty string.
		String segment = (uri != null) ? Uri.parse(uri).getLastPathSegment() : null;
		return (segment != null) ? segment : "";
	}

	public void setStatus(String key, CacheItem.ItemStatus status) {
		synchronized (this) {
			item(key).status = status;
		}
		changed(key, status);
	}

	public void setPosition(String key, int position) {
		synchronized (this) {
			item(key).position = position;
		}
		trim();
	}

	public void setPositionStatus(String key, int position, CacheItem.ItemStatus status) {
		synchronized (this) {
			CacheItem item = item(key);
			item.position = position;
			item.status = status;
		}
		changed(key, status);
	}

	public void setCached(String key, boolean pinned) {
		synchronized (this) {
			// Sets only the pin flag. trim never drops a pinned item, so unpinning can let this
			// key go on the next trim.
			item(key).pinned = pinned;
		}
		trim();
	}

	/**
	 * The items of other that this map lacks join it, as its most recently used.
	 */
	public void merge(AudioCacheMap other) {
		// Copies other's entries under other's lock, then adds them under this map's lock. The two
		// locks are never held together, so two maps merging into each other cannot deadlock.
		List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				// A key this map already has keeps all of its own values. New keys are appended in
				// other's order, so they become the most recently used.
				if (!items.containsKey(entry.getKey())) {
					CacheItem from = entry.getValue();
					CacheItem item = item(entry.getKey());
					item.fileName = from.fileName;
					item.status = from.status;
					item.position = from.position;
					item.pinned = from.pinned;
				}
			}
		}
		trim();
	}

	/**
	 * Callers hold the lock. get touches the key's recency, and a new key goes at the most recent
	 * end.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem.ItemStatus status) {
		// Trims first, then calls the listener after the lock is released. The listener reads the
		// field only once, so it cannot turn null between the check and the call.
		trim();
		AudioCacheApi.ItemStatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Drops the least recently used unpinned items until at most maxSize are left, and deletes the
	 * files of theirs that are on disk, telling deleteListener how each went.
	 */
	private void trim() {
		List<String> keys = new ArrayList<>();
		List<String> paths = new ArrayList<>();
		synchronized (this) {
			Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
			// Size is tested before each step, so trimming stops as soon as the count reaches
			// maxSize. Example: with maxSize 3 and four items, one unpinned item goes. If every
			// item left is pinned, the iterator runs out and the map stays over size.
			while (items.size() > maxSize && it.hasNext()) {
				Map.Entry<String, CacheItem> entry = it.next();
				if (!entry.getValue().pinned) {
					// An item without a file leaves quietly. Only items with a file are queued for
					// deletion.
					if (entry.getValue().fileName.length() > 0) {
						keys.add(entry.getKey());
						paths.add(new File(getDirectory(), entry.getValue().fileName).getPath());
					}
					it.remove();
				}
			}
		}
		for (int i = 0; i < keys.size(); i++) {
			final String key = keys.get(i);
			final String path = paths.get(i);
			// A path that is already gone gets no delete and no listener call.
			if (new File(path).exists()) {
				new FileDeleter(new FileDeleter.DeleteCallback() {
					@Override
					public void onComplete(boolean success) {
						DeleteListener listener = deleteListener;
						if (listener != null) {
							listener.onDeleteResult(key, path, success);
						}
					}
				}).execute(path);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Saved form

	void save(File file) throws IOException, JSONException {
		// Takes a snapshot in recency order under the lock and writes the file after releasing it.
		// Each element holds the key, file name, status name, position and pin flag.
		JSONArray array = new JSONArray();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
					.put("key", entry.getKey())
					.put("file", item.fileName)
					.put("status", item.status.name())
					.put("position", item.position)
					.put("pinned", item.pinned));
			}
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static AudioCacheMap load(File file) throws IOException, JSONException {
		byte[] bytes = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(bytes);
		}
		JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
		// Uses the service's size limit and no delete listener. Nothing is trimmed during a load,
		// so a file holding more items than the limit keeps all of them until the next change.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.getJSONObject(i);
			// Each key is appended in array order, which becomes the recency order. An unknown
			// status name makes valueOf throw, and a missing field makes its getter throw
			// JSONException.
			CacheItem item = map.item(object.getString("key"));
			item.fileName = object.getString("file");
			item.status = CacheItem.ItemStatus.valueOf(object.getString("status"));
			item.position = object.getInt("position");
			item.pinned = object.getBoolean("pinned");
		}
		return map;
	}
}
