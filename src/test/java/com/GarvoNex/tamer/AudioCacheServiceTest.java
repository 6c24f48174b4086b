/*
 * Tests AudioCacheService under Robolectric against a local HTTP server, driving the service both
 * by direct calls and by start intents sent through Host. Each test gets a new server on a free
 * loopback port and a service started once with the START action in setUp. tearDown destroys the
 * services through Host and then stops the server. Results are checked through the local
 * broadcasts that Host records and waits for with await, and through cache files reloaded from
 * disk with AudioCacheMap.load.
 */
package com.GarvoNex.tamer;

import static com.GarvoNex.tamer.Host.CACHE;
import static com.GarvoNex.tamer.Host.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Body served for song requests; its length is the byte count that the PROGRESS broadcast must
	 * report.
	 */
	private static final byte[] SONG = "ID3 not much of a song".getBytes(StandardCharsets.UTF_8);

	private Host host;
	private HttpServer server;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException
	{
		// Port 0 lets the system pick a free port, so url reads it back from getAddress; a backlog
		// of 0 leaves the system default.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean song = path.endsWith(".mp3") && "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
			byte[] body = song ? SONG : "<html></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", song ? "audio/mpeg" : "text/html; charset=utf-8");
			// Any path beginning with /missing answers 404 whatever its body, so /missing.mp3 ends
			// in an HTTP error rather than a type refusal.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		this.server.start();

		// The Host constructor registers its broadcast receiver, so broadcasts sent while the
		// service handles START are already recorded.
		this.host = new Host();
		// The first start creates the service, so every later host.start in a test reaches this
		// same instance.
		this.service = this.host.start(AudioCacheService.class, new Intent(CACHE + "action.START"));
	}

	@After
	public void tearDown()
	{
		// Host destroys every service it started and runs the main looper before recording stops;
		// the server is stopped afterwards with no delay.
		this.host.close();
		this.server.stop(0);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
	}

	private Intent cacheIntent(String action, String uri)
	{
		// Start intent for action.<action>, for example DOWNLOAD or DELETE, carrying the URI in
		// the FROM_URI extra.
		return new Intent(CACHE + "action." + action).putExtra(EXTRA + "FROM_URI", uri);
	}

	/** Switches to a cache file of that name that does not exist yet, which reports an ERROR. */
	private void switchToNewCache(String name)
	{
		this.service.switchCache(name, false);
		// Awaiting this ERROR marks it as returned, so a later await for ERROR in the same test
		// gets the next one instead.
		assertEquals("", this.host.await(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE"));
	}

	private String download(String path)
	{
		String uri = url(path);
		// download returns true when it takes the URI on; a DOWNLOADED broadcast naming the same
		// URI shows that the fetch finished.
		assertTrue(this.service.download(uri));
		assertEquals(uri, this.host.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		return uri;
	}

	private static void writeCacheFile(Context context, String name, String... uris) throws IOException
	{
		// Capacity 10 matches the size the tests pass to AudioCacheMap.load when they read these
		// files back.
		AudioCacheMap map = new AudioCacheMap(10, null);
		for (String uri : uris)
		{
			// Each URI gets a path under /music/ and is marked merged and DOWNLOADED, so a map
			// loaded from this file reports it as cached.
			map.setFilePath(uri, "/music/" + uri);
			map.setMerged(uri, true);
			map.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
		}
		map.save(context, name);
	}

	@Test
	public void startCreatesTheChannelAndBindingHandsOverTheService()
	{
		NotificationManager notifications = (NotificationManager) this.host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Handling START must have created the audio_cache notification channel.
		assertNotNull(notifications.getNotificationChannel("audio_cache"));

		ServiceBinder<?> binder = (ServiceBinder<?>) this.service.onBind(new Intent(this.host.app, AudioCacheService.class));
		// Binding returns a ServiceBinder whose getService hands back this very instance, checked
		// by identity.
		assertSame(this.service, binder.getService());
	}

	@Test
	public void switchLoadsTheFileAndMergesTheFreshMapIn() throws IOException
	{
		writeCacheFile(this.host.app, "switch.cache", "old");
		this.service.switchCache("switch.cache", false);
		// Set right after the switch call, before LOADED is awaited, so fresh is in the current
		// map while the file loads; the asserts show it survives the merge and ends up in the map
		// registered as switch.cache.
		this.service.setItemStatus("fresh", CacheItem.CacheStatus.QUEUED);

		assertEquals("switch.cache", this.host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(this.service.isCached("old"));
		assertEquals(CacheItem.CacheStatus.QUEUED, this.service.getCacheItem("fresh").status);
		assertTrue(AudioCacheService.findCache("switch.cache").containsItem("fresh"));
	}

	@Test
	public void downloadFetchesTheFileMergesItAndSavesTheCache() throws IOException
	{
		switchToNewCache("download.cache");
		String uri = download("/song.mp3");

		// DOWNLOADING only has to have been sent at some point, so it is looked up among all
		// recorded actions rather than awaited.
		assertTrue(this.host.actions().contains(CACHE + "broadcast.DOWNLOADING"));
		// The first PROGRESS broadcast the downloader sends must already report the whole body
		// length.
		assertEquals(SONG.length, this.host.await("com.example.tamer.FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
		assertArrayEquals(SONG, Files.readAllBytes(new File(this.service.getFilePath(uri)).toPath()));
		assertEquals("song.mp3", this.service.getFileName(uri));
		// The file is named after the last path segment and stored directly in the service's cache
		// directory.
		assertEquals(this.service.getCacheDirectory(), new File(this.service.getFilePath(uri)).getParent());
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getCacheItem(uri).status);

		assertEquals("download.cache", this.host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Reloading the file from disk shows that SAVED followed a real write that holds the URI.
		assertTrue(AudioCacheMap.load(this.host.app, "download.cache", 10).isFileCached(uri));

		// A second request for a URI that is already cached answers ALREADY_IN_CACHE and takes
		// down the foreground notification.
		this.service.download(uri);
		assertEquals(uri, this.host.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(shadowOf(this.service).isForegroundStopped());

		// Nothing to download lets the notification go too
		assertFalse(this.service.download(""));
		assertTrue(shadowOf(this.service).isForegroundStopped());
	}

	@Test
	public void downloadIntentWithAutoplaySendsTheAutoplayIntent()
	{
		// Immutable broadcast PendingIntent with action play, passed in the AUTOPLAY_INTENT extra
		// for the service to send.
		PendingIntent autoplay = PendingIntent.getBroadcast(this.host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		this.host.start(AudioCacheService.class, cacheIntent("DOWNLOAD", url("/tune.mp3"))
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));

		this.host.await(CACHE + "broadcast.DOWNLOADED");
		// The autoplay intent goes out as an ordinary broadcast, not a local one, so it appears in
		// the shadow application's list rather than among Host's recordings.
		assertEquals("play", shadowOf(this.host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void refusedTypesAndHttpErrorsAreReportedWithTheirMessage()
	{
		String page = url("/page.html");
		String missing = url("/missing.mp3");
		this.service.download(page);
		// Each ERROR is awaited right after its own download, so the two errors are told apart by
		// their order.
		Intent refused = this.host.await(CACHE + "broadcast.ERROR");
		this.service.download(missing);
		Intent notFound = this.host.await(CACHE + "broadcast.ERROR");

		assertEquals(page, refused.getStringExtra(EXTRA + "FILE"));
		assertTrue(refused.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(this.service.getFilePath(page)).exists());
		// A refused type leaves no file at the item's path and marks the item ERROR.
		assertEquals(CacheItem.CacheStatus.ERROR, this.service.getCacheItem(page).status);
		assertEquals(missing, notFound.getStringExtra(EXTRA + "FILE"));
		assertTrue(notFound.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
	}

	@Test
	public void downloadEndingAfterASwitchIsWrittenToItsOwnCacheFile() throws IOException
	{
		switchToNewCache("before.cache");
		String uri = url("/later.mp3");
		this.service.download(uri);
		// The switch is made while the download may still be running, so the result must reach
		// before.cache through the updater instead of the new current map.
		this.service.switchCache("after.cache", false);

		Intent downloaded = this.host.await(CACHE + "broadcast.DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(this.host.actions().contains("com.example.tamer.AudioCacheUpdater.broadcast.SAVED"));
		assertFalse(this.service.hasItem(uri));
		AudioCacheMap before = AudioCacheMap.load(this.host.app, "before.cache", 10);
		assertTrue(before.isFileCached(uri));
		// The path stored in before.cache is the TO_PATH that DOWNLOADED reported.
		assertEquals(downloaded.getStringExtra(EXTRA + "TO_PATH"), before.getFilePath(uri));

		// One that fails after a switch is let go, so it can be asked for again
		String missing = url("/missing.mp3");
		this.service.download(missing);
		this.service.switchCache("elsewhere.cache", false);
		this.host.await("com.example.tamer.FileDownloader.broadcast.ERROR");
		assertTrue(shadowOf(this.service).isForegroundStopped());
		// After a failure, a new request for the same URI is taken on again and fails a second
		// time with its own ERROR.
		assertTrue(this.service.download(missing));
		this.host.await("com.example.tamer.FileDownloader.broadcast.ERROR");
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws IOException
	{
		String uri = download("/gone.mp3");
		String path = this.service.getFilePath(uri);
		// DELETE is sent as a start intent; DELETED carries the old path in TO_PATH, and the item
		// stays known with status READY.
		this.host.start(AudioCacheService.class, cacheIntent("DELETE", uri));

		assertEquals(path, this.host.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(this.service.isCached(uri));
		assertEquals(CacheItem.CacheStatus.READY, this.service.getCacheItem(uri).status);

		// A folder with a file in it can't be deleted
		String stuck = download("/stuck.mp3");
		File folder = new File(this.service.getFilePath(stuck));
		// The && chain stops at the first failing step, so this one assert covers the delete, the
		// mkdir and the file creation.
		assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());
		// deleteFile still returns true; the failure arrives as an ERROR whose message holds the
		// folder path.
		assertTrue(this.service.deleteFile(stuck));
		Intent error = this.host.await(CACHE + "broadcast.ERROR");
		assertEquals(stuck, error.getStringExtra(EXTRA + "FILE"));
		assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception
	{
		Intent save = new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
		this.host.start(AudioCacheService.class, save);
		// Nothing has changed on a new service, so ONLY_IF_CHANGED leads to no saver service being
		// requested.
		assertNull(shadowOf(this.host.app).getNextStartedService());

		// A status change marks the map as changed, so the same intent now leads to a save.
		this.service.setItemStatus("item", CacheItem.CacheStatus.QUEUED);
		this.host.start(AudioCacheService.class, save);
		assertEquals("saved.cache", this.host.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.load(this.host.app, "saved.cache", 10).containsItem("item"));

		// A change made after the saver has written the file is still unsaved
		this.host.start(AudioCacheService.class, new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));
		// Running the looper lets the service queue its request for the saver without starting it,
		// so the test controls when the saver runs.
		Host.runMainLooper();
		Thread.sleep(2);
		this.host.start(AudioCacheSaver.class, shadowOf(this.host.app).getNextStartedService());
		// Waits until the saver has posted work to the main looper, so later is set after the
		// saver has begun.
		while (shadowOf(Looper.getMainLooper()).isIdle()) { Thread.sleep(1); }
		this.service.setItemStatus("later", CacheItem.CacheStatus.QUEUED);
		this.host.await(CACHE + "broadcast.SAVED");
		// This save with ONLY_IF_CHANGED only writes later because that change still counted as
		// unsaved.
		this.host.start(AudioCacheService.class, save);
		this.host.await(CACHE + "broadcast.SAVED");
		assertTrue(AudioCacheMap.load(this.host.app, "saved.cache", 10).containsItem("later"));
	}

	@Test
	public void destroyingTheServiceSavesUnsavedChanges() throws IOException
	{
		switchToNewCache("destroyed.cache");
		this.service.setItemStatus("item", CacheItem.CacheStatus.QUEUED);
		// onDestroy is called directly; the saver's own SAVED broadcast shows that the queued item
		// was written.
		this.service.onDestroy();

		this.host.await("com.example.tamer.AudioCacheSaver.broadcast.SAVED");
		assertTrue(AudioCacheMap.load(this.host.app, "destroyed.cache", 10).containsItem("item"));
	}

	@Test
	public void loadRegistersTheMapUnderItsName() throws IOException
	{
		writeCacheFile(this.host.app, "loaded.cache", "old");
		this.host.start(AudioCacheService.class, new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "loaded.cache"));

		// LOAD_CACHE only registers the map for findCache; the current map is left alone, so the
		// service does not hold old.
		this.host.await("com.example.tamer.AudioCacheLoader.broadcast.LOADED");
		assertTrue(AudioCacheService.findCache("loaded.cache").isFileCached("old"));
		assertFalse(this.service.hasItem("old"));
	}

	@Test
	public void mergeAndDeleteJoinsTheOldFileOnce() throws Exception
	{
		switchToNewCache("current.cache");
		this.service.setItemStatus("new", CacheItem.CacheStatus.QUEUED);
		writeCacheFile(this.host.app, "old.cache", "old");
		// Started on the loader directly: it merges old.cache into the current map, flags the name
		// in preferences and deletes the file.
		Intent merge = new Intent(this.host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true);
		this.host.app.startService(merge);

		assertEquals("old.cache", this.host.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(this.service.isCached("old") && this.service.hasItem("new"));
		assertTrue(AudioCacheService.findCache("current.cache").isFileCached("old"));
		assertTrue(this.host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
		// The file is deleted in the background, so the loop pumps up to 1000 times, 5 ms apart,
		// until the file is gone.
		for (int i = 0; i < 1000 && this.host.app.getFileStreamPath("old.cache").exists(); i++)
		{
			this.host.pump();
			Thread.sleep(5);
		}
		assertFalse(this.host.app.getFileStreamPath("old.cache").exists());

		// The flagged name is not read again, even when a file of that name is back
		writeCacheFile(this.host.app, "old.cache", "again");
		this.host.app.startService(merge);
		// Awaited on the loader's own action, which does not go through the service's broadcasts.
		this.host.await("com.example.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
		assertFalse(this.service.hasItem("again"));
	}

	@Test
	public void setItemChangesTheStatusForBroadcastAndListener()
	{
		List<String> heard = new ArrayList<String>();
		this.service.setStatusListener((key, status) -> heard.add(key + " " + status));
		// STATUS is given as the name of a CacheStatus constant.
		this.host.start(AudioCacheService.class, cacheIntent("SET_ITEM", "item").putExtra(EXTRA + "STATUS", "QUEUED"));

		Intent change = this.host.await(CACHE + "broadcast.STATUS_CHANGE");
		assertEquals("item", change.getStringExtra(EXTRA + "FILE"));
		assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
		// The listener heard exactly one change, with the key and the status.
		assertEquals("[item QUEUED]", heard.toString());
		assertEquals(CacheItem.CacheStatus.QUEUED, this.service.getCacheItem("item").status);
	}

	@Test
	public void theLeastRecentlyUsedItemIsDroppedPastTheCacheSize()
	{
		String uri = download("/oldest.mp3");
		String path = this.service.getFilePath(uri);
		// Adding as many READY items as the default cache size pushes the total one past it; the
		// downloaded entry is the least recently used, so it is dropped and its file deleted,
		// while item0 stays.
		for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++)
		{
			this.service.setItemStatus("item" + i, CacheItem.CacheStatus.READY);
		}

		Intent deleted = this.host.await(CACHE + "broadcast.DELETED");
		assertEquals(uri, deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertFalse(new File(path).exists());
		assertFalse(this.service.hasItem(uri));
		assertTrue(this.service.hasItem("item0"));
	}
}
