/*
 * Runs one example chosen by system properties and prints what the app did. run sends playlist
 * names to playlists, grid to grid and all other names to cache, lets Host settle, then prints the
 * recorded local broadcasts, showing at most three in a row with the same action. It also prints
 * any autoplay intents sent as ordinary broadcasts and, for playlist examples, the manager's
 * status. Properties such as uri, cache, file and switchTo are read through arg, where an unset
 * and an empty property both give the default.
 */
package com.GarvoNex.tamer;

import static com.GarvoNex.tamer.Host.CACHE;
import static com.GarvoNex.tamer.Host.EXTRA;
import static com.GarvoNex.tamer.Host.PLAYLISTS;
import static com.GarvoNex.tamer.Host.PLAYLIST_EXTRA;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: Android's part, under Robolectric. It creates the app's services as Android does,
 * hands them the intent or call that -Dexample names, starts each service that they start, and
 * prints every local broadcast that they send. See the README for each job's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/**
	 * One Host for the whole run, so its receiver is registered before any service starts.
	 */
	private final Host host = new Host();
	/**
	 * Set only by cache; download and the evict loop rely on it, and the playlist and grid
	 * examples leave it null.
	 */
	private AudioCacheService service;

	private static String arg(String name, String otherwise)
	{
		String value = System.getProperty(name);
		// An empty property counts as unset, so -Duri= gives the default just as leaving it out
		// does.
		return value == null || value.isEmpty() ? otherwise : value;
	}

	@Test
	public void run() throws Exception
	{
		String example = arg("example", "start");
		System.out.println("example: " + example);
		if (example.startsWith("playlist")) { playlists(example); }
		else if (example.equals("grid")) { grid(); }
		else { cache(example); }
		this.host.settle();

		String last = null;
		int repeats = 0;
		for (Intent intent : this.host.broadcasts)
		{
			// repeats counts consecutive broadcasts with the same action. The first three are
			// printed in full, the fourth becomes one "and more" line, and later ones print
			// nothing until the action changes; five PROGRESS broadcasts in a row print three
			// entries and one line.
			repeats = intent.getAction().equals(last) ? repeats + 1 : 0;
			last = intent.getAction();
			if (repeats < 3) { System.out.println("broadcast " + describe(intent)); }
			else if (repeats == 3) { System.out.println("  ... and more " + last); }
		}
		for (Intent autoplay : shadowOf(this.host.app).getBroadcastIntents()) { System.out.println("autoplay intent sent: " + autoplay.getAction()); }
		if (example.startsWith("playlist")) { printPlaylistStatus(); }
		this.host.close();
	}

	private static String describe(Intent intent)
	{
		StringBuilder text = new StringBuilder(intent.getAction());
		Bundle extras = intent.getExtras();
		// Extras are printed in key order so the output is stable, each key shown after its last
		// dot, for example FROM_URI.
		for (String key : extras == null ? java.util.Collections.<String>emptySet() : new java.util.TreeSet<String>(extras.keySet()))
		{
			text.append("\n    ").append(key.substring(key.lastIndexOf('.') + 1)).append(" = ").append(extras.get(key));
		}
		return text.toString();
	}

	/** A file given by path is data the app already holds: it goes into the app's files folder. */
	private void place(String name)
	{
		String path = arg("file", "");
		// Without -Dfile nothing is copied, and the app starts without that file.
		if (path.isEmpty()) { return; }
		try
		{
			// Replaces any file of that name already in the files folder.
			Files.copy(new File(path).toPath(), this.host.app.getFileStreamPath(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		catch (java.io.IOException e)
		{
			throw new AssertionError("Can't read " + path, e);
		}
	}

	private void download(String uri)
	{
		// The PendingIntent is always attached; whether autoplay is asked for comes from
		// -Dautoplay, false by default.
		PendingIntent autoplay = PendingIntent.getBroadcast(this.host.app, 0, new Intent("com.example.tamer.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		this.host.start(AudioCacheService.class, new Intent(CACHE + "action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", Boolean.parseBoolean(arg("autoplay", "false"))).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		// The switch is made before settle runs the download, as in the test where a download ends
		// after a switch.
		if (!arg("switchTo", "").isEmpty()) { this.service.switchCache(arg("switchTo", ""), false); }
		this.host.settle();
	}

	private void cache(String example) throws java.io.IOException
	{
		String cache = arg("cache", "audio.cache");
		String uri = arg("uri", "");
		this.service = this.host.start(AudioCacheService.class, new Intent(CACHE + "action.START"));
		// Prints the name of the notification channel that handling START created.
		System.out.println("created AudioCacheService, notification channel: " + ((android.app.NotificationManager) this.host.app
				.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache").getName());

		switch (example)
		{
			case "start":
				ServiceBinder<?> binder = (ServiceBinder<?>) this.service.onBind(new Intent(this.host.app, AudioCacheService.class));
				System.out.println("bound: the binder hands over the service itself: " + (binder.getService() == this.service));
				break;
			case "switch":
				place(cache);
				this.service.switchCache(cache, false);
				break;
			case "download":
				// Only an explicit -Dcache causes a switch first; without it, downloads go into
				// the map the service starts with.
				if (System.getProperty("cache") != null) { this.service.switchCache(cache, false); this.host.settle(); }
				// Several URIs may be given, separated by spaces; each is downloaded and settled
				// in turn.
				for (String each : uri.split(" ")) { download(each); }
				break;
			case "delete":
				download(uri);
				this.host.start(AudioCacheService.class, new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", uri));
				break;
			case "save":
				if (!uri.isEmpty()) { download(uri); }
				this.host.start(AudioCacheService.class, new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", cache)
						.putExtra(EXTRA + "ONLY_IF_CHANGED", Boolean.parseBoolean(arg("onlyIfChanged", "false"))));
				this.host.settle();
				File saved = this.host.app.getFileStreamPath(cache);
				// Prints the saved file as UTF-8 text, or says it was not written, as happens with
				// ONLY_IF_CHANGED when nothing changed.
				System.out.println(cache + (saved.exists() ? " holds:\n" + new String(Files.readAllBytes(saved.toPath()), "UTF-8") : " is not written"));
				break;
			case "load":
				place(cache);
				this.host.start(AudioCacheService.class, new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", cache));
				this.host.settle();
				// Reports whether findCache now returns a map for that name.
				System.out.println("registered under " + cache + ": " + (AudioCacheService.findCache(cache) != null));
				break;
			case "merge":
				String old = arg("old", "old.cache");
				place(old);
				this.service.switchCache(cache, false);
				this.host.settle();
				// Sent to the loader directly with MERGE_AND_DELETE, as in the merge test.
				this.host.app.startService(new Intent(this.host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", old).putExtra(EXTRA + "MERGE_AND_DELETE", true));
				this.host.settle();
				System.out.println(old + " still there: " + this.host.app.getFileStreamPath(old).exists());
				break;
			case "item":
				this.service.setStatusListener((key, status) -> System.out.println("status listener: " + key + " " + status));
				this.host.start(AudioCacheService.class, new Intent(CACHE + "action.SET_ITEM").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "STATUS", arg("status", "QUEUED")));
				break;
			case "evict":
				download(uri);
				// Adding as many items as the default size pushes the downloaded URI out as the
				// least recently used.
				for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) { this.service.setItemStatus("item-" + i, CacheItem.CacheStatus.READY); }
				break;
			default:
				throw new AssertionError("No example named " + example);
		}
		this.host.settle();

		if (!uri.isEmpty())
		{
			// Only the first of several URIs is reported.
			String first = uri.split(" ")[0];
			CacheItem item = this.service.getCacheItem(first);
			System.out.println("item " + first + ": held " + this.service.hasItem(first) + ", cached " + this.service.isCached(first)
					+ ", status " + item.status + ", size " + item.size + ", file " + this.service.getFilePath(first)
					+ " (" + this.service.getFileName(first) + " in " + this.service.getCacheDirectory() + ")");
		}
		if (example.equals("download")) { System.out.println("download notification " + (shadowOf(this.service).isForegroundStopped() ? "removed" : "still shown")); }
	}

	private Intent playlistIntent(String action, String filename)
	{
		return new Intent(PLAYLISTS + "action." + action).putExtra(PLAYLIST_EXTRA + "FILENAME", filename);
	}

	private Intent expandIntent(String save)
	{
		return playlistIntent("EXPAND", save)
				.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
				.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
				.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
				.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
				.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", !save.isEmpty());
	}

	private void playlists(String example)
	{
		Class<Audioplayer_1601493133_c13842162b_PlaylistManager> manager = Audioplayer_1601493133_c13842162b_PlaylistManager.class;
		String name = arg("name", "road.playlist");
		String save = arg("save", "");
		place(name);

		switch (example)
		{
			case "playlist-load":
				Intent load = playlistIntent("LOAD", name);
				// MAX_AGE_MILLISECS is sent only when -DmaxAge is set, so otherwise the manager
				// uses its own default.
				if (System.getProperty("maxAge") != null) { load.putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS", Long.parseLong(arg("maxAge", "0"))); }
				this.host.start(manager, load);
				break;
			case "playlist-expand":
				this.host.start(manager, Audioplayer_1601493133_c13842162b_PlaylistManager.createLoadIntent(this.host.app, name));
				this.host.settle();
				this.host.start(manager, expandIntent(save));
				break;
			case "playlist-save":
				// A load comes first only when -Dfile was given, so otherwise the save runs on
				// whatever playlist is current.
				if (System.getProperty("file") != null) { this.host.start(manager, Audioplayer_1601493133_c13842162b_PlaylistManager.createLoadIntent(this.host.app, name)); }
				this.host.settle();
				this.host.start(manager, playlistIntent("SAVE", save));
				break;
			case "playlist-cancel":
				// The worker is held until CANCEL has come, so the load and the expansion are still in hand
				Object started = this.host.start(manager, Audioplayer_1601493133_c13842162b_PlaylistManager.createLoadIntent(this.host.app, name));
				this.host.settle();
				// mServiceLooper is read by reflection; pausing it keeps the next three intents
				// queued without running them.
				Looper worker = ReflectionHelpers.getField(started, "mServiceLooper");
				shadowOf(worker).pause();
				this.host.start(manager, playlistIntent("LOAD", name));
				this.host.start(manager, expandIntent(""));
				this.host.start(manager, new Intent(PLAYLISTS + "action.CANCEL"));
				shadowOf(worker).unPause();
				break;
			default:
				throw new AssertionError("No example named " + example);
		}
	}

	private void printPlaylistStatus()
	{
		// getCurrentPlaylist gives null when no playlist is loaded, and then only the status line
		// is printed.
		Playlist playlist = Audioplayer_1601493133_c13842162b_PlaylistManager.getCurrentPlaylist();
		if (playlist != null)
		{
			System.out.println("current playlist " + playlist.id + " (" + playlist.name + "), " + playlist.tracks.size() + " tracks:");
			for (Playlist.Track track : playlist.tracks) { System.out.println("    " + track.file + " | " + track.title + " | " + track.description + " | " + track.type); }
		}
		System.out.println("manager status " + Audioplayer_1601493133_c13842162b_PlaylistManager.getStatus(this.host.app)
				+ ", expanding " + Audioplayer_1601493133_c13842162b_PlaylistManager.isExpanding(this.host.app)
				+ ", loading or expanding " + Audioplayer_1601493133_c13842162b_PlaylistManager.isLoadingOrExpanding(this.host.app)
				+ ", saving or expanding " + Audioplayer_1601493133_c13842162b_PlaylistManager.isSavingOrExpanding(this.host.app));
	}

	private void grid()
	{
		// Qualifiers must be set before the Activity is built for the display size to apply.
		RuntimeEnvironment.setQualifiers(arg("display", "w1000dp-h600dp"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView list = new RecyclerView(activity);
		ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, Integer.parseInt(arg("columns", "3")));
		list.setLayoutManager(layout);
		activity.setContentView(list);
		// Before layout the list has no width, so this is the column count that was passed in.
		System.out.println("span count before layout: " + layout.getSpanCount());
		Host.runMainLooper();
		System.out.println("display " + arg("display", "w1000dp-h600dp") + ", list " + list.getWidth() + " px wide: span count " + layout.getSpanCount());
	}
}
