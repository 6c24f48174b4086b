package com.GarvoNex.tamer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android's part, under Robolectric: starts the services that the app asks for, runs the main
 * looper, and records every local broadcast that the app sends.
 */
final class Host {

	static final String CACHE = "com.example.tamer.AudioCache.";
	static final String EXTRA = "com.example.tamer.extra.";
	static final String PLAYLISTS = Audioplayer_1601493133_c13842162b_PlaylistManager.getActionPrefix();
	static final String PLAYLIST_EXTRA = "com.example.tamer.PlaylistManager.extra.";

	private static final String[][] BROADCASTS = {
			{ CACHE + "broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED", "CANCELLED", "DELETED", "ERROR", "SAVED" },
			{ "com.example.tamer.FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" },
			{ "com.example.tamer.AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR" },
			{ "com.example.tamer.AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR" },
			{ "com.example.tamer.AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR" },
			{ PLAYLISTS + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" } };

	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> broadcasts = new ArrayList<Intent>();
	private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();
	private final Set<Intent> returned = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());
	private int startId;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Host.this.broadcasts.add(intent);
		}
	};

	Host()
	{
		// As Android does when it starts the app
		System.setProperty("java.io.tmpdir", this.app.getCacheDir().getAbsolutePath());

		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String[] actions : BROADCASTS)
		{
			for (int i = 1; i < actions.length; i++) { filter.addAction(actions[0] + actions[i]); }
		}
		LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
	}

	/**
	 * Creates the service on its first start, as Android does, and hands it the intent.
	 */
	@SuppressWarnings("unchecked")
	<T extends Service> T start(Class<T> type, Intent intent)
	{
		ServiceController<T> controller = (ServiceController<T>) this.services.get(type);
		if (controller == null)
		{
			controller = Robolectric.buildService(type, intent).create();
			this.services.put(type, controller);
		}
		controller.withIntent(intent).startCommand(0, ++this.startId);
		return controller.get();
	}

	/**
	 * Destroys the services, as Android does when they stop, and stops recording.
	 */
	void close()
	{
		for (ServiceController<?> controller : this.services.values()) { controller.destroy(); }
		runMainLooper();
		LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
	}

	/**
	 * Runs the main looper and starts the services that the app asked for.
	 * @return True when a service was started
	 */
	@SuppressWarnings("unchecked")
	boolean pump()
	{
		runMainLooper();
		boolean started = false;
		Intent intent;
		while ((intent = shadowOf(this.app).getNextStartedService()) != null)
		{
			try
			{
				start((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
			}
			catch (ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			started = true;
		}
		runMainLooper();
		return started;
	}

	static void runMainLooper()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the app until it broadcasts that action, then returns the first such broadcast that
	 * no earlier call returned.
	 */
	Intent await(String action)
	{
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end)
		{
			pump();
			for (Intent intent : this.broadcasts)
			{
				if (action.equals(intent.getAction()) && this.returned.add(intent)) { return intent; }
			}
			sleep(5);
		}
		throw new AssertionError("No " + action + " among " + actions());
	}

	/**
	 * Runs the app until it has been quiet for half a second.
	 */
	void settle()
	{
		long quietSince = System.currentTimeMillis();
		int count = -1;
		while (System.currentTimeMillis() - quietSince < 500)
		{
			if (pump() || count != this.broadcasts.size())
			{
				count = this.broadcasts.size();
				quietSince = System.currentTimeMillis();
			}
			sleep(10);
		}
	}

	List<String> actions()
	{
		List<String> actions = new ArrayList<String>();
		for (Intent intent : this.broadcasts) { actions.add(intent.getAction()); }
		return actions;
	}

	private static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
