/*
 * Drives a real AudioCacheService under Robolectric. setUp creates it and delivers START, and each
 * test then sends commands, calls the bound API or plays the broadcasts of the helper services.
 * runUntil stands in for the system: it builds and starts every service the code asked for, then
 * idles the main looper so local broadcasts and FileDeleter results arrive. A receiver registered
 * in setUp records every relayed broadcast in heard, and the assertions filter that list by action
 * or by FROM_URI. Saved caches are read back from the app's files with AudioCacheMap.load.
 */
package com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The jobs of AudioCacheService, run as its users would: intents, binding and broadcasts, with
 * this test playing Android's part of running the services that it starts, and a local HTTP
 * server on 127.0.0.1 for downloads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * This prefix is added to every action and extra name. command, filter and heard add it, so
	 * tests give only the tail, such as "AudioCache.broadcast.SAVED".
	 */
	private static final String P = "com.Ralnetra.Sounds.Notification.Effects.Music.Ringtones.";

	/**
	 * Holds every broadcast heard by setUp's receiver, in arrival order. Only the actions passed
	 * to listen are added.
	 */
	private final List<Intent> heard = new ArrayList<>();
	/**
	 * Counts HTTP requests, so a test can show that a cached sound was not fetched again.
	 */
	private final AtomicInteger fetches = new AtomicInteger();
	private Application app;
	private NotificationManager notifications;
	private HttpServer server;
	private String tmpdir;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Each test is a new process: no broadcast receivers and no caches left from another.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		app = RuntimeEnvironment.getApplication();
		notifications = app.getSystemService(NotificationManager.class);
		// As on Android, java.io.tmpdir names the app's cache folder.
		tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());

		// Port 0 lets the system pick a free port, and url reads it back, so no test hard-codes
		// one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Paths ending in .html are served as text/html and paths ending in .mp3 as audio/mpeg,
		// both with status 200. Any other path gets 404 with the same kind of body, so only the
		// status sets it apart.
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			byte[] body = served(path);
			int code = 200;
			if (path.endsWith(".html")) {
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			} else if (path.endsWith(".mp3")) {
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			} else {
				code = 404;
			}
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();

		// Listens for the service's own relayed broadcasts and for AudioCacheSaver's SAVED as
		// well. The second is needed because the destroy test waits for a save that the service no
		// longer relays.
		listen("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
			"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.STATUS_CHANGE",
			"AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED", "AudioCacheSaver.broadcast.SAVED");
		// The service is created and then started with START, once per test, and every test begins
		// from this state.
		controller = Robolectric.buildService(AudioCacheService.class, command("AudioCache.action.START"));
		service = controller.create().startCommand(0, 1).get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		System.setProperty("java.io.tmpdir", tmpdir);
	}

	@Test
	public void startRegistersReceiversMakesChannelAndEmptyCache() throws Exception {
		assertNotNull(notifications.getNotificationChannel("audio_cache"));
		// With no cache chosen yet, the service answers from an empty cache. Its folder is
		// audio_cache under the app cache folder, the same folder that AudioCacheMap.getDirectory
		// names.
		assertFalse(service.isCached(url("/a.mp3")));
		assertEquals(new File(app.getCacheDir(), "audio_cache").getPath(), service.getCacheDirectory());

		// Each of the four receivers answers a broadcast of the service it listens to.
		broadcast(command("FileDownloader.broadcast.DOWNLOADING", "FROM_URI", url("/a.mp3"), "AUDIO_CACHE_FILENAME", ""));
		broadcast(command("AudioCacheSaver.broadcast.SAVED", "FILENAME", ""));
		broadcast(command("AudioCacheLoader.broadcast.FILE_NOT_FOUND", "FILENAME", ""));
		broadcast(command("AudioCacheUpdater.broadcast.SAVED", "KEY", url("/b.mp3")));
		// Four broadcasts go in, and four answers come out, one of each action counted here.
		runUntil(() -> heard("AudioCache.broadcast.DOWNLOADED").size() == 1);
		assertEquals(1, heard("AudioCache.broadcast.DOWNLOADING").size());
		assertEquals(1, heard("AudioCache.broadcast.SAVED").size());
		assertEquals(1, heard("AudioCache.broadcast.ERROR").size());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void bindAnswersFromTheCache() {
		// onBind's ServiceBinder hands back the service object itself, so the API and the service
		// share one cache.
		AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		assertSame(service, api);
		String url = url("/tones/bell.mp3");

		// A key the cache lacks reads as an empty item: READY, no file name, not cached and an
		// empty path.
		assertEquals(CacheItem.ItemStatus.READY, api.getItem(url).getStatus());
		assertEquals("", api.getItem(url).getFileName());
		assertFalse(api.isCached(url));
		assertFalse(api.hasFile(url));
		assertEquals("", api.getFilePath(url));

		api.setItemPositionStatus(url, 3, CacheItem.ItemStatus.QUEUED);
		// setItemPositionStatus alone makes the key cached. hasFile and getFilePath need the file
		// name set here.
		service.cacheMap.setFileName(url, "bell.mp3");
		assertTrue(api.isCached(url));
		assertTrue(api.hasFile(url));
		assertEquals(3, api.getItem(url).getPosition());
		assertEquals(CacheItem.ItemStatus.QUEUED, api.getItem(url).getStatus());
		assertEquals(new File(api.getCacheDirectory(), "bell.mp3").getPath(), api.getFilePath(url));
		assertEquals("bell.mp3", api.getTargetName(url));
	}

	@Test
	public void downloadIntentFetchesTwoSoundsAtOnceAndSavesTheCache() throws Exception {
		// Switching to a name with no saved file ends with one ERROR broadcast. The tests wait for
		// it before going on.
		service.switchCache("tones", true);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 1);

		// The progress notification, as the service leaves it after each PROGRESS.
		List<Notification> shown = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification));
			}
		}, filter("FileDownloader.broadcast.PROGRESS"));

		// An immutable broadcast PendingIntent. Its sends are counted through the shadow
		// application.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		String a = url("/a.mp3");
		String b = url("/b.mp3");
		// Two downloads are started together, and autoplay is asked for only on a. The wait ends
		// at the first SAVED of the tones cache.
		service.onStartCommand(command("AudioCache.action.DOWNLOAD", "FROM_URI", a, "AUTOPLAY", true, "AUTOPLAY_INTENT", play), 0, 2);
		service.onStartCommand(command("AudioCache.action.DOWNLOAD", "FROM_URI", b), 0, 3);
		runUntil(() -> heard("AudioCache.broadcast.SAVED").size() == 1);

		for (String url : new String[] { a, b }) {
			assertArrayEquals(served(new java.net.URL(url).getPath()), Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
			assertTrue(service.getItem(url).isPinned());
			assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url).getStatus());
			// actionsFor keeps only broadcasts whose FROM_URI is this URL. Each download must have
			// produced exactly DOWNLOADING and then DOWNLOADED, with no ERROR and no
			// ALREADY_IN_CACHE.
			assertEquals(List.of("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED"), actionsFor(url));
		}
		Notification progress = shown.get(shown.size() - 1);
		// Both bodies are 16 bytes times 2000, which is 32000 bytes. The maximum is therefore the
		// same whichever download updated the notification last.
		assertEquals(served("/b.mp3").length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		// Only a carried the autoplay intent, so "play" must have gone out exactly once.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());
		// Once every download has ended, the progress notification is gone.
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("tones"));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getItem(a).getStatus());
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, saved.getItem(b).getStatus());
	}

	@Test
	public void downloadOfACachedSoundFetchesNothing() throws Exception {
		String url = url("/c.mp3");
		// queueDownload returns true, and runUntil then runs the fetch, which makes fetches 1.
		assertTrue(service.queueDownload(url));
		runUntil(() -> heard("AudioCache.broadcast.DOWNLOADED").size() == 1);

		service.onStartCommand(command("AudioCache.action.DOWNLOAD", "FROM_URI", url), 0, 2);
		// Idling the looper without runUntil leaves any started service waiting in the shadow. A
		// null from getNextStartedService therefore shows that no download was started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, heard("AudioCache.broadcast.ALREADY_IN_CACHE").size());
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(url).getStatus());
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(1, fetches.get());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void refusedDownloadsGiveErrorsAndLeaveNoFile() throws Exception {
		String missing = url("/missing.ogg");
		String page = url("/page.html");
		// missing.ogg falls into the server's 404 branch, and page.html is served as text/html,
		// which this download is expected to refuse.
		service.onStartCommand(command("AudioCache.action.DOWNLOAD", "FROM_URI", missing), 0, 2);
		service.onStartCommand(command("AudioCache.action.DOWNLOAD", "FROM_URI", page), 0, 3);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 2);

		List<String> messages = heard("AudioCache.broadcast.ERROR").stream()
			.map(i -> i.getStringExtra(P + "extra.ERROR_MESSAGE")).collect(Collectors.toList());
		assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("404")));
		assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("text/html")));
		for (String url : new String[] { missing, page }) {
			assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url).getStatus());
			assertFalse(new File(service.getFilePath(url)).exists());
		}
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		// With no network nothing is queued, and the notification goes as well.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// download answers false instead of queueing, and the key is not even added to the cache.
		assertFalse(service.download(url("/d.mp3"), false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(service.isCached(url("/d.mp3")));
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
	}

	@Test
	public void deleteIntentDeletesTheFileOrReportsWhyNot() throws Exception {
		String url = url("/e.mp3");
		// record only sets the file name, and writing the body is what creates the file.
		File file = record(url, "e.mp3");
		Files.write(file.toPath(), served("/e.mp3"));
		service.setItemPinned(url, true);

		service.onStartCommand(command("AudioCache.action.DELETE", "FROM_URI", url), 0, 2);
		runUntil(() -> heard("AudioCache.broadcast.DELETED").size() == 1);
		assertFalse(file.exists());
		assertFalse(service.getItem(url).isPinned());
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(url).getStatus());

		// A file already gone: the item is only unpinned and set READY.
		String gone = url("/gone.mp3");
		record(gone, "gone.mp3");
		service.setItemPositionStatus(gone, 2, CacheItem.ItemStatus.ERROR);
		service.setItemPinned(gone, true);
		// deleteCache still answers true when there is no file to delete. No DELETED follows, as
		// the final count of one shows.
		assertTrue(service.deleteCache(gone));
		assertFalse(service.getItem(gone).isPinned());
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(gone).getStatus());

		// A folder with a file in it can't be deleted as a file.
		String stuck = url("/stuck.mp3");
		File folder = record(stuck, "stuck");
		// The child inside makes File.delete fail on the folder, so FileDeleter reports a failure.
		assertTrue(new File(folder, "inside").mkdirs());
		assertTrue(service.deleteCache(stuck));
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 1);
		// The error message names the path that could not be deleted. The one DELETED seen is
		// still only the first delete's.
		assertEquals("Unable to delete " + folder.getPath(), heard("AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
		assertEquals(1, heard("AudioCache.broadcast.DELETED").size());
	}

	@Test
	public void setItemChangesItAndTheChangeIsSaved() throws Exception {
		String url = url("/f.mp3");
		service.switchCache("set", true);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 1);

		// SET_ITEM takes STATUS as an enum name string, POSITION as an int and PINNED as a
		// boolean.
		service.onStartCommand(command("AudioCache.action.SET_ITEM", "FROM_URI", url, "STATUS", "QUEUED", "POSITION", 4, "PINNED", true), 0, 2);
		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.ItemStatus.QUEUED, item.getStatus());
		assertEquals(4, item.getPosition());
		assertTrue(item.isPinned());

		service.setItemStatus(url, CacheItem.ItemStatus.CANCELLED);
		service.setItemPosition(url, 7);
		service.setItemPinned(url, false);
		// Only status changes broadcast STATUS_CHANGE. QUEUED and then CANCELLED give two, while
		// the position and pin changes give none.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> statuses = heard("AudioCache.broadcast.STATUS_CHANGE").stream()
			.map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
		assertEquals(List.of("QUEUED", "CANCELLED"), statuses);

		// ONLY_IF_CHANGED still saves here because items changed after the switch. The reloaded
		// file shows the final values.
		service.onStartCommand(command("AudioCache.action.SAVE_CACHE", "ONLY_IF_CHANGED", true), 0, 3);
		runUntil(() -> heard("AudioCache.broadcast.SAVED").size() == 1);
		CacheItem saved = AudioCacheMap.load(app.getFileStreamPath("set")).getItem(url);
		assertEquals(CacheItem.ItemStatus.CANCELLED, saved.getStatus());
		assertEquals(7, saved.getPosition());
		assertFalse(saved.isPinned());
	}

	@Test
	public void switchCacheOpensASavedCacheOrAnEmptyOne() throws Exception {
		String a = url("/g.mp3");
		String b = url("/h.mp3");
		service.switchCache("library", true);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 1);
		service.setItemPositionStatus(a, 1, CacheItem.ItemStatus.DOWNLOADED);
		service.setItemPinned(a, true);
		// a gets a file name, a status, a position and a pin, while b gets only ERROR, so the
		// reload is checked on both a full item and a sparse one.
		service.cacheMap.setFileName(a, "g.mp3");
		service.setItemStatus(b, CacheItem.ItemStatus.ERROR);
		service.onStartCommand(command("AudioCache.action.SAVE_CACHE"), 0, 2);
		runUntil(() -> heard("AudioCache.broadcast.SAVED").size() == 1);

		// A new service, in a new process, opens it again.
		controller.destroy();
		ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
		// Built with create only, so no START reaches this instance before switchCache.
		service = Robolectric.buildService(AudioCacheService.class, command("AudioCache.action.START")).create().get();
		String c = url("/i.mp3");
		service.switchCache("library", true);
		// c is set before the load finishes and is still cached afterwards, so a load keeps items
		// already in the current cache.
		service.setItemStatus(c, CacheItem.ItemStatus.QUEUED);
		runUntil(() -> heard("AudioCache.broadcast.LOADED").size() == 1);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(a).getStatus());
		assertEquals(1, service.getItem(a).getPosition());
		assertTrue(service.getItem(a).isPinned());
		assertEquals(new File(service.getCacheDirectory(), "g.mp3").getPath(), service.getFilePath(a));
		assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(b).getStatus());
		assertTrue(service.isCached(c));

		// A name that was never saved gives an empty cache, and that cache becomes the registry's
		// entry for the name.
		service.switchCache("nothing", true);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 2);
		assertFalse(service.isCached(a));
		assertSame(service.cacheMap, AudioCacheService.getCache("nothing"));
	}

	@Test
	public void saveCacheWritesEveryItemUnlessNothingChanged() throws Exception {
		String url = url("/j.mp3");
		service.setItemStatus(url, CacheItem.ItemStatus.QUEUED);
		// FILENAME saves the current cache under another name, and SAVED echoes that name back.
		service.onStartCommand(command("AudioCache.action.SAVE_CACHE", "FILENAME", "saved"), 0, 2);
		runUntil(() -> heard("AudioCache.broadcast.SAVED").size() == 1);
		assertEquals("saved", heard("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
		assertEquals(CacheItem.ItemStatus.QUEUED, AudioCacheMap.load(app.getFileStreamPath("saved")).getItem(url).getStatus());

		// Nothing has changed since that save, so ONLY_IF_CHANGED starts no saver.
		service.onStartCommand(command("AudioCache.action.SAVE_CACHE", "FILENAME", "saved", "ONLY_IF_CHANGED", true), 0, 3);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void loadCacheReloadsTheCurrentCacheAndLoadsOthersIntoMemory() throws Exception {
		service.switchCache("reload", true);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 1);
		String url = url("/k.mp3");
		// Writes the files directly so the loads below have something to read: reload stands for
		// the current cache and other for a second one.
		AudioCacheMap onDisk = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		onDisk.setStatus(url, CacheItem.ItemStatus.DOWNLOADED);
		onDisk.save(app.getFileStreamPath("reload"));
		onDisk.save(app.getFileStreamPath("other"));

		// LOAD_CACHE without FILENAME reads the current cache's file again.
		service.onStartCommand(command("AudioCache.action.LOAD_CACHE"), 0, 2);
		runUntil(() -> heard("AudioCache.broadcast.LOADED").size() == 1);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url).getStatus());

		// A load asked for while a save runs starts once the save has ended.
		service.onStartCommand(command("AudioCache.action.SAVE_CACHE"), 0, 3);
		service.onStartCommand(command("AudioCache.action.LOAD_CACHE"), 0, 4);
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		// Starting the held saver by hand lets runUntil deliver its result. The waiting load is
		// then started, and LOADED comes a second time.
		app.startService(save);
		runUntil(() -> heard("AudioCache.broadcast.LOADED").size() == 2);

		service.switchCache("empty", true);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 2);
		// Loading other puts it in the registry without touching the current cache, which is the
		// empty one just switched to.
		service.onStartCommand(command("AudioCache.action.LOAD_CACHE", "FILENAME", "other"), 0, 5);
		runUntil(() -> AudioCacheService.getCache("other") != null);
		assertTrue(AudioCacheService.getCache("other").hasKey(url));
		assertFalse(service.isCached(url));

		// Once loaded, the other file can be loaded again.
		onDisk.setStatus(url("/k2.mp3"), CacheItem.ItemStatus.DOWNLOADED);
		onDisk.save(app.getFileStreamPath("other"));
		service.onStartCommand(command("AudioCache.action.LOAD_CACHE", "FILENAME", "other"), 0, 6);
		runUntil(() -> AudioCacheService.getCache("other").hasKey(url("/k2.mp3")));
	}

	@Test
	public void mergeAndDeleteJoinsAFileToTheCurrentCache() throws Exception {
		String current = url("/l.mp3");
		String merged = url("/m.mp3");
		service.setItemStatus(current, CacheItem.ItemStatus.READY);
		AudioCacheMap old = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
		old.setStatus(merged, CacheItem.ItemStatus.DOWNLOADED);
		File file = app.getFileStreamPath("old");
		old.save(file);

		Intent load = new Intent(app, AudioCacheLoader.class);
		load.putExtra(P + "extra.FILENAME", "old");
		load.putExtra(P + "extra.MERGE_AND_DELETE", true);
		app.startService(load);
		// The wait covers both the LOADED relay and the deletion of old's file.
		runUntil(() -> heard("AudioCache.broadcast.LOADED").size() == 1 && !file.exists());
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(merged).getStatus());
		// Merging adds m without dropping l, which was in the current cache already.
		assertTrue(service.isCached(current));
		// After the delete, wasNotFound reports old as missing.
		assertTrue(AudioCacheService.wasNotFound(app, "old"));
	}

	@Test
	public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
		service.switchCache("first", true);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 1);
		String url = url("/n.mp3");
		assertTrue(service.queueDownload(url));
		// The download's intent is taken and held back, so it runs only after the switch below.
		Intent download = shadowOf(app).getNextStartedService();

		service.switchCache("second", true);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 2);
		app.startService(download);
		// The download finishes while second is current, so its result is written through
		// AudioCacheUpdater into first's file. That is why both DOWNLOADED and the relayed SAVED
		// are awaited.
		runUntil(() -> heard("AudioCache.broadcast.DOWNLOADED").size() == 1 && heard("AudioCache.broadcast.SAVED").size() == 1);

		CacheItem item = AudioCacheMap.load(app.getFileStreamPath("first")).getItem(url);
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, item.getStatus());
		assertTrue(item.isPinned());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

		service.switchCache("first", true);
		// The item is checked right after switching back, with no wait for a load.
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url).getStatus());
		assertArrayEquals(served("/n.mp3"), Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
	}

	@Test
	public void anOverfullCacheDropsItsLeastRecentlyUsedUnpinnedItems() throws Exception {
		String pinned = url("/pinned.mp3");
		String oldest = url("/oldest.mp3");
		service.setItemPinned(pinned, true);
		File file = record(oldest, "oldest.mp3");
		Files.write(file.toPath(), served("/oldest.mp3"));

		// pinned, oldest and max minus 2 more items make exactly max, so nothing is dropped yet.
		// With a max of 10, for example, that is 1 + 1 + 8.
		for (int i = 0; i < AudioCacheService.getMaxCacheSize() - 2; i++) {
			service.setItemPosition(url("/" + i + ".mp3"), i);
		}
		assertTrue(service.isCached(oldest));
		// One more item makes max plus one. trim skips pinned, the first item, and drops oldest,
		// the least recently used unpinned one, whose file is deleted.
		service.setItemPosition(url("/last.mp3"), 0);
		runUntil(() -> heard("AudioCache.broadcast.DELETED").size() == 1);
		assertEquals(oldest, heard("AudioCache.broadcast.DELETED").get(0).getStringExtra(P + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(service.isCached(oldest));
		assertTrue(service.isCached(pinned));
	}

	@Test
	public void destroyUnregistersReceiversAndSavesTheChangedCache() throws Exception {
		String url = url("/o.mp3");
		service.switchCache("stop", true);
		runUntil(() -> heard("AudioCache.broadcast.ERROR").size() == 1);
		service.setItemStatus(url, CacheItem.ItemStatus.QUEUED);

		// Destroying saves the changed cache through AudioCacheSaver. The service does not relay
		// that save as its own SAVED, which is why setUp also listens for the saver's broadcast.
		controller.destroy();
		runUntil(() -> heard("AudioCacheSaver.broadcast.SAVED").size() == 1);
		assertEquals(CacheItem.ItemStatus.QUEUED, AudioCacheMap.load(app.getFileStreamPath("stop")).getItem(url).getStatus());
		assertTrue(heard("AudioCache.broadcast.SAVED").isEmpty());
	}

	////////////////////////////////////////////////////////////////////////////
	// Android's part, and the test's own

	/**
	 * Runs each service that the code started, as Android would, and idles the main looper until
	 * done holds.
	 */
	private void runUntil(BooleanSupplier done) throws Exception {
		// Waits ten seconds at most. Each pass starts every requested service, sleeps 5 ms for
		// worker threads, then idles the main looper to deliver local broadcasts and AsyncTask
		// results.
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// A new instance per intent. Its start command hands the intent to the
				// IntentService worker thread.
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static byte[] served(String path) {
		// Each body is "sound of ", then the path, then a newline, repeated 2000 times. For /b.mp3
		// that is 16 × 2000 = 32000 bytes.
		return ("sound of " + path + "\n").repeat(2000).getBytes(StandardCharsets.UTF_8);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Gives the key a file name in the cache's folder, as a download would.
	 */
	private File record(String url, String fileName) {
		// The folder is made so a test can write into it. Only the name is set in the cache, and
		// the file itself is not created.
		new File(service.getCacheDirectory()).mkdirs();
		service.cacheMap.setFileName(url, fileName);
		return new File(service.getFilePath(url));
	}

	private static Intent command(String action, Object... extras) {
		Intent intent = new Intent(P + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Extras come as name and value pairs. Each name gets P plus "extra.", and each value is
		// put by its type, with anything else put as a String.
		for (int i = 0; i < extras.length; i += 2) {
			String name = P + "extra." + extras[i];
			Object value = extras[i + 1];
			if (value instanceof Boolean) {
				intent.putExtra(name, (Boolean) value);
			} else if (value instanceof Integer) {
				intent.putExtra(name, (Integer) value);
			} else if (value instanceof Parcelable) {
				intent.putExtra(name, (Parcelable) value);
			} else {
				intent.putExtra(name, (String) value);
			}
		}
		return intent;
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
	}

	private static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(P + action);
		}
		// Every broadcast here carries CATEGORY_DEFAULT, and a filter matches an intent only if
		// the filter holds each of the intent's categories.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private void listen(String... actions) {
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent);
			}
		}, filter(actions));
	}

	private List<Intent> heard(String action) {
		return heard.stream().filter(i -> (P + action).equals(i.getAction())).collect(Collectors.toList());
	}

	private List<String> actionsFor(String url) {
		// Gives the action tails of every heard broadcast whose FROM_URI equals url, in arrival
		// order.
		return heard.stream().filter(i -> url.equals(i.getStringExtra(P + "extra.FROM_URI")))
			.map(i -> i.getAction().substring(P.length())).collect(Collectors.toList());
	}
}
