package com.GarvoNex.tamer;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * <p>The AudioCacheService runs as a background service, to handle
 * loading and saving the metadata used by {@link AudioCacheMap} to track the cached files.
 * <p>In addition, it runs a number of background workers to handle the following background
 * processing jobs:
 * <ul>
 * <li>Managing downloading of audio files, checking for existing downloads, deleting files.
 * <li>Loading the metadata for the {@link AudioCacheMap} from a persistent store.
 * <li>Saving metadata to persistent store when it has changed.
 * <li>Tracking the files that are queued for download.
 * </ul>
 */
public class AudioCacheService extends Service implements StatusListenerHost {

	// Cache maps registered by file name
	private static Map<String,AudioCacheMap> cacheMaps;

	// Variables
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	String currentFileName = "";
	private String savedFileName;
	private String loadingFileName;
	private String pendingLoadFileName = ""; // After saving, start loading this file (if set)
	private StatusListenerHost.StatusListener externalStatusListener;
	private long lastChangeTime; // Timestamp of the most recent change to the cache
	private long lastSaveTime; // Timestamp of the most recent cache save
	private long saveStartTime; // Timestamp of the request of the save in flight
	private android.app.NotificationManager notificationManager;
	private android.support.v4.app.NotificationCompat.Builder notificationBuilder;
	private int activeDownloads; // Number of times the foreground notification was started and not yet released
	private Set<String> pendingDownloads;

	// Workers
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	// Listen for status changes to the cache map items
	private StatusListenerHost.StatusListener statusListener = new StatusListenerHost.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheStatus status)
		{

			// Every status change bumps lastChangeTime, which is what hasUnsavedChanges compares
			// against lastSaveTime.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.example.tamer.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.example.tamer.extra.STATUS", status.name());
			intent.putExtra("com.example.tamer.extra.FILE", key);
			AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);

			// The external listener is called after the local broadcast, with the same key and
			// status.
			if (AudioCacheService.this.externalStatusListener != null) { AudioCacheService.this.externalStatusListener.onStatusChanged(key, status); }
		}
	};

	// Listen for delete completed
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDelete(String key, String path, boolean success)
		{
			if (success) { AudioCacheService.this.broadcastDeleted(key, path); }
			else { AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path)); }
		}
	};

	// AudioCache map
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Get the local broadcast manager
		this.localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		// Get the notification manager
		this.notificationManager = (android.app.NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

		// Notification channel for Android 8.0 and above
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The id "audio_cache" must match the channel id given to the notification builder.
			// Low importance with no lights, vibration or badge keeps download notices quiet, and
			// they are hidden on the lock screen.
			android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}

		// Setup the AudioCache
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY_MAP)
		{
			// The map created by the field initializer is replaced when it is null or the shared
			// EMPTY_MAP.
			this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
		}

		// Status change listener
		this.cache.statusListener = this.statusListener;

		// Downloader receiver
		if (this.downloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.tamer.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.example.tamer.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.example.tamer.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.example.tamer.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.tamer.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
			}
		}

		// Saver receiver
		if (this.saverReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.tamer.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.example.tamer.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.example.tamer.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);

				this.savedFileName = "";
			}
		}

		// Loader receiver
		if (this.loaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.tamer.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.example.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.example.tamer.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.example.tamer.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);

				this.loadingFileName = "";
			}
		}

		// Updater receiver
		if (this.updaterReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.example.tamer.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.example.tamer.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.example.tamer.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if (this.updaterReceiver != null)
			{
				this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void setStatusListener(StatusListenerHost.StatusListener listener) { this.externalStatusListener = listener; }

	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder<AudioCacheService>(this); }

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind, not onBind, for clients that bind again
		// later.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String intentAction = intent.getAction();

		if (intentAction.equals("com.example.tamer.AudioCache.action.START"))
		{
			// Nothing to do when started
		}
		else if (intentAction.equals("com.example.tamer.AudioCache.action.SAVE_CACHE"))
		{
			// Launches the saver service, to write the cache map to persistent store
			String filename = intent.getStringExtra("com.example.tamer.extra.FILENAME");
			// An empty or missing file name falls back to the current cache file. If that is also
			// empty, startSave does nothing.
			if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
			{
				filename = this.currentFileName;
			}

			// Only save if the cache map has changed
			if (!intent.getBooleanExtra("com.example.tamer.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
			{
				// Without ONLY_IF_CHANGED the save always runs. With it set, the save runs only
				// when hasUnsavedChanges is true.
				saveCache(filename);
			}
		}
		else if (intentAction.equals("com.example.tamer.AudioCache.action.LOAD_CACHE"))
		{
			// Launches the loader service, to read the cache map from persistent store
			String filename = intent.getStringExtra("com.example.tamer.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0)
			{
				filename = this.currentFileName;
			}

			// Uses the same fallback to currentFileName as SAVE_CACHE. startLoad ignores an empty
			// name.
			startLoad(filename);
		}
		else if (intentAction.equals("com.example.tamer.AudioCache.action.SET_ITEM"))
		{
			// STATUS carries a CacheStatus name, as STATUS_CHANGE broadcasts it
			String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
			String status = intent.getStringExtra("com.example.tamer.extra.STATUS");
			if (uri != null && status != null) { setItemStatus(uri, CacheItem.CacheStatus.valueOf(status)); }
		}
		else if (intentAction.equals("com.example.tamer.AudioCache.action.DOWNLOAD"))
		{
			String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.example.tamer.extra.OVERWRITE", false);

			boolean autoplay = intent.getBooleanExtra("com.example.tamer.extra.AUTOPLAY", false);
			PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.tamer.extra.AUTOPLAY_INTENT");

			// Attempt to download the item
			downloadFile(uri, overwrite, autoplay, autoplayPendingIntent);
		}
		else if (intentAction.equals("com.example.tamer.AudioCache.action.DELETE"))
		{
			String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
			deleteFile(uri);
		}

		// The system does not recreate the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	private void showForegroundNotification(android.app.Notification notification) {
		// Each call here is matched by one decrement in a downloader or updater receiver, where a
		// count back at zero saves the cache and drops the foreground state, or in
		// releaseForegroundNotification when downloadFile queues nothing, which only drops the
		// foreground state. Example:
		// two downloads raise the count to 2. The first completion leaves 1 and the notification
		// stays. The second leaves 0, which saves and calls stopForeground.
		this.activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void saveIfChanged() {
		// Save any unsaved changes
		if (hasUnsavedChanges())
		{
			startSave(this.currentFileName, this.cache);
		}
	}

	/**
	 * Save the cache to disk.
	 * @param filename The file name to save the cache under
	 */
	final void saveCache(String filename)
	{
		startSave(filename, this.cache);
	}

	private void startSave(String filename, AudioCacheMap cacheMap) {
		// savedFileName holds the name of the save in flight. A second request for the same name
		// is dropped until SAVED, CANCELLED or ERROR clears it. An empty name or a null map starts
		// nothing.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savedFileName))
		{
			// Start service intent to save the cache
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The saver is given only the file name, so the map is placed in the static registry
			// under that name before the service starts.
			registerCache(filename, cacheMap);
			saveIntent.putExtra("com.example.tamer.extra.FILENAME", filename);
			this.savedFileName = filename;
			this.saveStartTime = System.currentTimeMillis();

			// Started with startForegroundService, so on Android 8.0 and above the saver service
			// must call startForeground shortly after it starts.
			android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	final void startLoad(String filename) {
		// Load cache map from disk
		if (filename != null
				&& filename.length() > 0
				&& !filename.equals(this.loadingFileName))
		{
			// Start service intent to load the cache map
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.example.tamer.extra.FILENAME", filename);
			// This guard stops a second load of the same name while one is in flight. Loader
			// results clear it.
			this.loadingFileName = filename;
			AudioCacheService.this.startService(loadIntent);

			// If this file is pending being loaded after saving, clear that
			if (filename.equals(this.pendingLoadFileName))
			{
				this.pendingLoadFileName = "";
			}
		}
	}

	/**
	 * Register a cache map under a name, or remove the name when the map is null.
	 * @param name The name to register the cache map under
	 * @param cacheMap The AudioCacheMap to be registered
	 */
	public static void registerCache(String name, AudioCacheMap cacheMap)
	{
		// Null or empty names are ignored. ConcurrentHashMap accepts no null keys or values, so a
		// null map removes the entry instead of storing it.
		if (name != null && name.length() > 0)
		{
			if (AudioCacheService.cacheMaps == null)
			{
				AudioCacheService.cacheMaps = new java.util.concurrent.ConcurrentHashMap<String,AudioCacheMap>();
			}

			if (AudioCacheService.cacheMaps != null)
			{
				if (cacheMap != null) { AudioCacheService.cacheMaps.put(name, cacheMap); }
				else { AudioCacheService.cacheMaps.remove(name); }
			}
		}
	}

	/**
	 * Find a previously-registered AudioCacheMap.
	 * @param name The name of the AudioCacheMap to fetch
	 */
	public static AudioCacheMap findCache(String name)
	{
		// Returns null for an empty name or before any map has been registered.
		if (name != null && name.length() > 0 && AudioCacheService.cacheMaps != null)
		{
			return AudioCacheService.cacheMaps.get(name);
		}

		return null;
	}

	/**
	 * Switch to a different cache, registered earlier
	 */
	final void switchCache(String name, boolean copy)
	{
		// An unregistered name gets a fresh empty map, registered at once, and a load is started.
		// When the loader reports LOADED for the current name, this method runs again with copy
		// true and finds the registered map.
		AudioCacheMap newCache = findCache(name);
		if (newCache == null)
		{
			this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
			this.cache.statusListener = this.statusListener;
			registerCache(name, this.cache);

			// Also start a new load
			startLoad(name);
		}
		else
		{
			// Copy listeners to the loaded cache
			newCache.deleteListener = this.deleteListener;
			newCache.statusListener = this.statusListener;

			// The entries of the outgoing cache are merged into the switched-to map. This is
			// skipped when both are the same instance.
			if (copy && this.cache != null && newCache != this.cache) { newCache.merge(this.cache); }

			this.cache = newCache;
		}

		// Set last. Downloads requested from now on tag AUDIO_CACHE_FILENAME with this name.
		this.currentFileName = name;
	}

	private boolean hasUnsavedChanges() {
		// Both values are wall-clock milliseconds. A change at 1000 followed by a save
		// requested at 1200 gives false. A status change at 1300 makes it true again, even while
		// that save is still running. lastSaveTime is only set, to the time the save was
		// requested, when the SAVED broadcast for the in-flight name arrives.
		return this.lastChangeTime > this.lastSaveTime;
	}

	private void markPending(String uri) {
		if (this.pendingDownloads == null)
		{
			this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		this.pendingDownloads.add(uri);
	}

	final boolean isPending(String uri) {
		return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
	}

	/**
	 * Download an audio file and add it to the cache.
	 * If the audio file already exists in the AudioCache, it
	 * will not be downloaded again.
	 * @param uri The remote URL address of the file
	 * @return True if the download requested was queued successfully
	 */
	public final boolean download(String uri)
	{
		// Start the download, no overwriting or autoplaying
		return downloadFile(uri, false, false, null);
	}

	private android.support.v4.app.NotificationCompat.Builder getDownloadNotification() {
		if (this.notificationBuilder == null)
		{
			// The builder is created once and reused. Text and progress set on it carry over into
			// later notifications until they are set again.
			this.notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(this.getString(R.string.status_downloading))
					.setCategory(android.app.Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return this.notificationBuilder;
	}

	/**
	 * Download an audio file and add it to the cache.
	 * If the audio file already exists in the AudioCache, it
	 * will not be downloaded again, unless overwriting is enabled.
	 * @param uri The remote URL address of the file
	 * @param overwrite If true, a file that already exists will
	 *                  be downloaded again, possibly overwriting
	 *                  an existing file with the same name
	 * @return True if the download requested was queued successfully
	 */
	public final boolean downloadFile(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// If the file is already in the download queue, return true
		if (this.isPending(uri))
		{
			// A URI already queued returns before the foreground count is raised, so one queued
			// download holds at most one count.
			return true;
		}

		// Try to switch to the foreground service
		// The count is raised here, before the cache and network checks. The returns below that
		// queue no download lower it again.
		showForegroundNotification(getDownloadNotification().setContentText("").build());

		// Check if the file is already cached as a physical file on the device
		if (this.cache != null && uri != null && uri.length() > 0)
		{
			if (!overwrite && this.cache.isFileCached(uri))
			{
				// Broadcast download complete
				String filename = this.cache.getFilePath(uri);

				// Check if the mapped file actually exists - maybe it has been deleted since
				File file = new File(filename);
				// The map can point at a file that has since been deleted. In that case control
				// falls through, and the download is queued again under a newly generated file
				// name.
				if (file != null && file.exists())
				{
					this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(uri, filename);
					releaseForegroundNotification();
					return true;
				}
			}

			// File is not present in the cache
			// Handle downloading the file
			if (Debug.isNetworkAvailable())
			{
				// Set the initial status
				this.cache.setStatus(uri, CacheItem.CacheStatus.QUEUED);

				// Create the directories, just in case
				File dir = new File(this.cache.getDirectory());
				// The mkdirs result is ignored. It also returns false when the directory already
				// exists.
				dir.mkdirs();

				// Generate a file name to download to
				String filename = this.cache.generateFileName(uri);
				// The generated path is stored first and then read back for TO_PATH, so the map
				// and the downloader agree on the destination.
				this.cache.setFilePath(uri, filename);

				// Launch the downloader service
				Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloadIntent.putExtra("com.example.tamer.extra.FROM_URI", uri);
				downloadIntent.putExtra("com.example.tamer.extra.TO_PATH", this.cache.getFilePath(uri));
				downloadIntent.putExtra("com.example.tamer.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.example.tamer.extra.AUTOPLAY", autoplay);
				downloadIntent.putExtra("com.example.tamer.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
				downloadIntent.putExtra("com.example.tamer.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
				{
					downloadIntent.putExtra("com.example.tamer.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.example.tamer.extra.OVERWRITE", false);
				java.util.ArrayList<String> unacceptableMime = new java.util.ArrayList<String>();
				// The downloader is told to reject responses typed text/html.
				unacceptableMime.add("text/html");
				downloadIntent.putStringArrayListExtra("com.example.tamer.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);

				startService(downloadIntent);

				// Mark as pending
				markPending(uri);

				// Return success
				return true;
			}
		}

		// Return failure
		releaseForegroundNotification();
		return false;
	}

	private void releaseForegroundNotification() {
		this.activeDownloads--;
		if (this.activeDownloads <= 0)
		{
			this.activeDownloads = 0;
			stopForeground(true);
		}
	}

	/**
	 * Deletes a file from the cache.
	 * If the requested file is not in the cache, then
	 * the delete request fails.
	 * If the file is not found on the device's disk,
	 * it is still marked as not cached.
	 * @param uri The file to delete
	 * @return True if the delete request was queued successfully
	 */
	public final boolean deleteFile(String uri)
	{
		if (this.cache != null && uri != null && uri.length() > 0)
		{
			// Only when the network is available
			if (Debug.isNetworkAvailable())
			{
				// Returns false when the network is unavailable or the item is not cached. Once
				// the item is cached, it returns true even if the path is empty and nothing is
				// deleted.
				if (this.cache.isFileCached(uri))
				{
					// Get the cache entry, then physically delete the file
					final String filePath = this.cache.getFilePath(uri);
					if (filePath != null && filePath.length() > 0)
					{
						File file = new File(filePath);
						if (file != null && file.exists())
						{
							// Delete the file in the background
							FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
								@Override
								public void onResult(boolean success)
								{
									// Update the cache once the file is gone
									if (success)
									{
										// After deletion the item stays in the map, marked
										// unmerged and READY.
										AudioCacheService.this.cache.setMerged(uri, false);
										AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
										AudioCacheService.this.broadcastDeleted(uri, filePath);
									}
									else
									{
										AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
									}
								}
							});
							deleter.execute(filePath);
						}
						else
						{
							// File no longer exists on the disk
							this.cache.setMerged(uri, false);
							this.cache.setStatus(uri, CacheItem.CacheStatus.READY);
						}
					}

					// Return success
					return true;
				}
			}
		}

		// Return failure
		return false;
	}

	public final String getCacheDirectory()
	{
		return this.cache != null ? this.cache.getDirectory() : "";
	}

	public final CacheItem getCacheItem(String uri)
	{
		return this.cache != null ? this.cache.getItem(uri) : CacheItem.empty();
	}

	public final boolean hasItem(String uri)
	{
		return this.cache != null ? this.cache.containsItem(uri) : false;
	}

	public final boolean isCached(String uri)
	{
		return this.cache != null ? this.cache.isFileCached(uri) : false;
	}

	public final void setItemMerged(String uri, boolean merged)
	{
		if (this.cache != null) { this.cache.setMerged(uri, merged); }
	}

	public final void setItemSize(String uri, int size)
	{
		if (this.cache != null) { this.cache.setSize(uri, size); }
	}

	public final void setItemStatus(String uri, CacheItem.CacheStatus status) {
		if (this.cache != null) { this.cache.setStatus(uri, status); }
	}

	public final void setItemSizeAndStatus(String uri, int size, CacheItem.CacheStatus status)
	{
		if (this.cache != null) { this.cache.setSizeAndStatus(uri, size, status); }
	}

	public final String getFilePath(String uri)
	{
		return this.cache != null ? this.cache.getFilePath(uri) : "";
	}

	public final String getFileName(String uri)
	{
		return this.cache != null ? this.cache.getFileName(uri) : "";
	}

	@Override
	public void onDestroy()
	{
		// Destroy downloader receiver
		if (this.downloaderReceiver != null)
		{
			// Receivers are unregistered first, so no worker results arrive while the service is
			// being torn down.
			this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}

		// Destroy saver receiver
		if (this.saverReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savedFileName = "";
		}

		// Destroy the loader receiver
		if (this.loaderReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFileName = "";
		}

		// Destroy the updater receiver
		if (this.updaterReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
			this.updaterReceiver = null;
		}

		// Save any unsaved changes
		saveIfChanged();

		// Clean up listeners
		if (this.cache != null)
		{
			// A map may still sit in the static registry after this instance is gone. Detaching
			// the listeners stops it from calling back into a destroyed service.
			this.cache.statusListener = null;
			this.cache.deleteListener = null;
		}

		// Destroy the Cache Map
		this.cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();

	}

	private static void markNotFound(Context context, String key) {
		if (key != null && key.length() > 0) {
			// Get the application's prefs
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// For example, the file name "a.cache" becomes the key "notfound_a.cache" in
					// the "AudioCacheService" preferences. apply writes asynchronously.
					editor.putBoolean("notfound_" + String.valueOf(key), true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Broadcast intent when a file is downloaded.
	 * @param uri The public address of the URI
	 * @param filename The absolute path to the downloaded file on disk
	 */
	final void broadcastDownloaded(String uri, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.tamer.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.tamer.extra.FROM_URI", uri);
		intent.putExtra("com.example.tamer.extra.TO_PATH", filename);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast intent when a file is already in the cache.
	 * @param uri The public address of the URI
	 * @param filename The absolute path to the downloaded file on disk
	 */
	private void broadcastAlreadyInCache(String uri, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.tamer.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.tamer.extra.FROM_URI", uri);
		intent.putExtra("com.example.tamer.extra.TO_PATH", filename);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast intent when a cache file is loaded.
	 * @param filename The name of the loaded cache file
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.tamer.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.tamer.extra.FILENAME", filename);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast intent when loading or saving a cache file was cancelled.
	 * @param filename The name of the cache file
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.tamer.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.tamer.extra.FILENAME", filename);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String uri, String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.tamer.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.tamer.extra.FROM_URI", uri);
		intent.putExtra("com.example.tamer.extra.TO_PATH", filename);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.example.tamer.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This general error carries an empty FILE extra, so receivers cannot tie it to a specific
		// item.
		intent.putExtra("com.example.tamer.extra.FILE", "");
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String uri, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.example.tamer.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.tamer.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.example.tamer.extra.FILE", uri);
		AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
	}

	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/**
	 * The AudioCacheLoaderReceiver is used to receive broadcast
	 * alerts when the loading process completes.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.tamer.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				// Update properties
				String filename = intent.getStringExtra("com.example.tamer.extra.FILENAME");
				// Only act on a named cache file
				if (filename != null
						&& filename.length() > 0)
				{
					// If loading is flagged as MERGE_AND_DELETE, merge the loaded cache into the current one
					if (intent.getBooleanExtra("com.example.tamer.extra.MERGE_AND_DELETE", false))
					{
						// Get the filename, and check if it matches
						boolean loadSuccess = false;
						// A merge source must differ from the current file, because merging a file
						// into itself and then deleting it would remove the current store.
						if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFileName))
						{
							// Get the stored cache map
							AudioCacheMap cache = findCache(filename);
							// Only a map already registered under this name can be merged. If none
							// is found, nothing changes and LOADED is not broadcast.
							if (cache != null)
							{
								// Copy listeners to the loaded cache first
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;

								// Merge if we have a current cache
								if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) { cache.merge(AudioCacheService.this.cache); }

								// Replace the current cache with this one
								AudioCacheService.this.cache = cache;

								// Register the merged cache under the current file name
								registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);

								// Delete the file
								File fileToDelete = AudioCacheService.this.getFileStreamPath(filename);
								// The merged-away file is resolved in the app's private files
								// directory and deleted in the background. The deletion result is
								// ignored.
								String filePath = fileToDelete.getAbsolutePath();
								if (fileToDelete != null && fileToDelete.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean success) { }
									});
									deleter.execute(filePath);
								}

								// Mark as not found
								markNotFound(AudioCacheService.this, filename);

								// Remove from the loaded cache
								if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
								// Set only when a registered map was found and merged. The name
								// has by now been flagged in preferences and dropped from the
								// registry, so it is not merged again.
								loadSuccess = true;
							}
						}

						if (loadSuccess) {
							// The merged entries exist only in memory. Bumping lastChangeTime
							// makes hasUnsavedChanges true, so the next saveIfChanged writes them.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							// Broadcast successful loading
							broadcastLoaded(filename);
						}
					}
					else {
						// A load for a file that is no longer current is ignored, apart from
						// clearing loadingFileName.
						if (filename.equals(AudioCacheService.this.currentFileName))
						{
							// Switch to the loaded cache, merging the current one into it
							switchCache(filename, true);

							if (filename.equals(AudioCacheService.this.pendingLoadFileName))
							{
								AudioCacheService.this.pendingLoadFileName = "";
							}
							// Same reason as the merge path: the switched-to map now holds merged
							// entries that need saving.
							AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

							// Broadcast successful loading
							broadcastLoaded(filename);

							AudioCacheService.this.loadingFileName = "";
						}
						else if (filename.equals(AudioCacheService.this.loadingFileName)) { AudioCacheService.this.loadingFileName = ""; }
					}
				}
			}
			else if ("com.example.tamer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				// Update properties
				String filename = intent.getStringExtra("com.example.tamer.extra.FILENAME");
				// Only a cancellation of the load in flight is broadcast. Cancellations for other
				// names are ignored.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName))
				{
					broadcastCancelled(filename);

					AudioCacheService.this.loadingFileName = "";
				}
			}
			else if ("com.example.tamer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				// For a merge source, a missing file is flagged so it is not retried. Any other
				// missing file reports an error only when it matches the load in flight.
				String filename = intent.getStringExtra("com.example.tamer.extra.FILENAME");

				// If loading is flagged as MERGE_AND_DELETE,
				if (intent.getBooleanExtra("com.example.tamer.extra.MERGE_AND_DELETE", false))
				{
					// Do not allow this to be reloaded
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(AudioCacheService.this.loadingFileName))
					{
						broadcastError();

						AudioCacheService.this.loadingFileName = "";
					}
				}
			}
			else if ("com.example.tamer.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// Update properties
				String filename = intent.getStringExtra("com.example.tamer.extra.FILENAME");

				// Errors while merging are not reported
				if (!intent.getBooleanExtra("com.example.tamer.extra.MERGE_AND_DELETE", false)
						&& filename != null && filename.equals(AudioCacheService.this.loadingFileName))
				{
					broadcastError();

					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}

	/**
	 * The AudioCacheSaverReceiver is used to receive broadcast
	 * alerts when the saving process completes.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.tamer.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				// Update properties
				String filename = intent.getStringExtra("com.example.tamer.extra.FILENAME");
				// Only the result for the save in flight is acted on. Results for other names are
				// ignored.
				if (filename != null && filename.equals(AudioCacheService.this.savedFileName))
				{
					// The save covers the changes made before it was requested
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

					// Broadcast successful saving
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.example.tamer.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.example.tamer.extra.FILENAME", filename);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);

					// Clearing the name lets a later request save the same file again.
					AudioCacheService.this.savedFileName = "";

					// If a load is pending, start it now
					if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0)
					{
						// A load queued behind a save starts only after that save ends, whether it
						// succeeded, was cancelled or failed. The load therefore never begins
						// while the saver is still working on the map.
						startLoad(AudioCacheService.this.pendingLoadFileName);
						AudioCacheService.this.pendingLoadFileName = "";
					}
				}
			}
			else if ("com.example.tamer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				// Update properties
				String filename = intent.getStringExtra("com.example.tamer.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savedFileName))
				{
					broadcastCancelled(filename);

					AudioCacheService.this.savedFileName = "";

					// If a load is pending, start it now
					if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0)
					{
						startLoad(AudioCacheService.this.pendingLoadFileName);
						AudioCacheService.this.pendingLoadFileName = "";
					}
				}
			}
			else if ("com.example.tamer.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				// Update properties
				String filename = intent.getStringExtra("com.example.tamer.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savedFileName))
				{
					broadcastError();

					AudioCacheService.this.savedFileName = "";

					// If a load is pending, start it now
					if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0)
					{
						startLoad(AudioCacheService.this.pendingLoadFileName);
						AudioCacheService.this.pendingLoadFileName = "";
					}
				}
			}
		}
	}

	/**
	 * The FileDownloaderReceiver listens for completed
	 * file downloads and handles adding them to the cache.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Check if the download was for the file in the currently loaded cache
			String filename = intent.getStringExtra("com.example.tamer.extra.AUDIO_CACHE_FILENAME");
			// AUDIO_CACHE_FILENAME was set from currentFileName when the download was requested.
			// If switchCache has changed currentFileName since then, the result belongs to another
			// cache file and is forwarded to AudioCacheUpdater further down.
			boolean isCurrentCache = (filename != null) && filename.equals(AudioCacheService.this.currentFileName);

			if ("com.example.tamer.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// Pick up the URL that started the download
				String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.containsItem(uri)))
				{

					// Update cache status
					String filePath = intent.getStringExtra("com.example.tamer.extra.TO_PATH");
					AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);

					// Mark as pending download
					markPending(uri);

					// Broadcast downloading
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.example.tamer.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.example.tamer.extra.FROM_URI", uri);
					downloadingIntent.putExtra("com.example.tamer.extra.TO_PATH", filePath);
					AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.example.tamer.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				// Pick up the URL that started the download
				String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
				if (uri != null && uri.length() > 0)
				{
					// State is only changed in the current map when the download was for the
					// current cache or the map already has the URI.
					if (isCurrentCache || AudioCacheService.this.cache.containsItem(uri))
					{

						// Add to cache, update its status
						String filePath = intent.getStringExtra("com.example.tamer.extra.TO_PATH");
						AudioCacheService.this.cache.setMerged(uri, true);
						AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

						// Play the file if that was specified
						if (intent.getBooleanExtra("com.example.tamer.extra.AUTOPLAY", false))
						{
							PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.tamer.extra.AUTOPLAY_INTENT");
							if (autoplayPendingIntent != null)
							{
								try
								{
									// A cancelled PendingIntent is ignored, and the file simply
									// does not play.
									autoplayPendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Computed before the URI is removed from pendingDownloads below. After
						// the removal isPending would return false, and the foreground count would
						// never be released for a download that belongs to another cache.
						boolean updateForegroundNotification = (isCurrentCache || isPending(uri));

						// Download complete - delete from pending queue
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(uri);
							// The set is released when it becomes empty. markPending and isPending
							// both accept a null set.
							if (AudioCacheService.this.pendingDownloads.isEmpty()) { AudioCacheService.this.pendingDownloads = null; }
						}

						// Broadcast downloaded
						broadcastDownloaded(uri, filePath);

						// Update the foreground notification service
						if (updateForegroundNotification)
						{
							AudioCacheService.this.activeDownloads--;
							// The count is clamped at zero, so a completion that was never counted
							// cannot drive it negative.
							if (AudioCacheService.this.activeDownloads <= 0)
							{
								AudioCacheService.this.activeDownloads = 0;

								// Save cache to disk
								saveIfChanged();

								// Stop the foreground service
								stopForeground(true);
							}
						}
					}

					// If this is for a cache file that we've switched away from
					if (!isCurrentCache)
					{
						// Let the updater service write the download to that cache
						String filePath = intent.getStringExtra("com.example.tamer.extra.TO_PATH");

						// The updater is started only when the cache file name, URI and path are
						// all non-empty.
						if (filename != null && !filename.isEmpty())
						{
							if (uri != null && !uri.isEmpty())
							{
								if (filePath != null && !filePath.isEmpty())
								{
									Intent updaterIntent = new Intent("com.example.tamer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									// All of the downloader's extras are carried over, including
									// AUTOPLAY and AUTOPLAY_INTENT, so the autoplay settings
									// travel with the update.
									if (intent != null) { updaterIntent.putExtras(intent.getExtras()); }
									updaterIntent.putExtra("com.example.tamer.extra.AUDIO_CACHE_FILENAME", filename);
									updaterIntent.putExtra("com.example.tamer.extra.KEY", uri);
									updaterIntent.putExtra("com.example.tamer.extra.PATH", filePath);
									// Started as a foreground service, so on Android 8.0 and above
									// the updater must call startForeground shortly after it
									// starts.
									android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
								}
							}
						}
					}
				}
			}

			else if ("com.example.tamer.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// Pick up the URL that started the download
				String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.containsItem(uri)))
				{

					// Update progress on the service notification
					long progressBytes = intent.getLongExtra("com.example.tamer.extra.PROGRESS_BYTES", 0);
					// Both values are narrowed to int for setProgress. Byte counts above
					// Integer.MAX_VALUE wrap around.
					long totalBytes = intent.getLongExtra("com.example.tamer.extra.TOTAL_BYTES", 0);

					// Get the destination file name
					String filepath = intent.getStringExtra("com.example.tamer.extra.TO_PATH");
					String displayName = "";
					if (filepath != null)
					{
						// The path is split on the last '/' first, then on the last '\\'. For
						// example, "/data/cache/a.mp3" gives "a.mp3", and a path with no separator
						// is shown whole.
						int i = filepath.lastIndexOf('/');
						if (i < 0)
						{
							i = filepath.lastIndexOf('\\');
						}
						if (i >= 0)
						{
							displayName = filepath.substring(i + 1);
						}
						else
						{
							displayName = filepath;
						}
					}

					// Update the progress
					android.app.Notification progressNotification = AudioCacheService.this.getDownloadNotification()
							.setContentText(displayName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();

					// Update the progress
					AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, progressNotification);

				}
			}

			else if ("com.example.tamer.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Pick up the URL that started the download
				String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.containsItem(uri) || isPending(uri)))
				{
					// Update cache status
					if (isCurrentCache || AudioCacheService.this.cache.containsItem(uri)) { AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.CANCELLED); }

					boolean updateForegroundNotification = (isCurrentCache || isPending(uri));

					if (updateForegroundNotification)
					{
						// Download complete - delete from pending queue
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) { AudioCacheService.this.pendingDownloads = null; }
						}

						// Update the foreground notification service
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// Save cache to disk
							saveIfChanged();

							// Stop the foreground service
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.example.tamer.FileDownloader.broadcast.ERROR".equals(action))
			{
				// Pick up the URL that started the download
				String uri = intent.getStringExtra("com.example.tamer.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cache.containsItem(uri) || isPending(uri)))
				{
					// Update cache status
					if (isCurrentCache || AudioCacheService.this.cache.containsItem(uri)) { AudioCacheService.this.cache.setStatus(uri, CacheItem.CacheStatus.ERROR); }

					// Broadcast error
					String msg = intent.getStringExtra("com.example.tamer.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0)
					{
						broadcastErrorMessage(uri, msg);
					}
					else
					{
						broadcastError();
					}

					boolean updateForegroundNotification = (isCurrentCache || isPending(uri));

					// Update the foreground notification service
					if (updateForegroundNotification)
					{
						// Download complete - delete from pending queue
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(uri);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) { AudioCacheService.this.pendingDownloads = null; }
						}

						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// Save cache to disk
							saveIfChanged();

							// Stop the foreground service
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The AudioCacheUpdaterReceiver is used to receive broadcast
	 * alerts when the updating process completes.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.example.tamer.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// Pick up the URL that was downloaded to the cache
				String key = intent.getStringExtra("com.example.tamer.extra.KEY");
				// Every updater SAVED result broadcasts DOWNLOADED. Only a key still in
				// pendingDownloads also releases a foreground count.
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.example.tamer.extra.PATH");

					// Play the file if that was specified
					if (intent.getBooleanExtra("com.example.tamer.extra.AUTOPLAY", false))
					{
						PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.example.tamer.extra.AUTOPLAY_INTENT");
						if (autoplayPendingIntent != null)
						{
							try
							{
								autoplayPendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// If this is a pending download, perform needed actions
					if (isPending(key))
					{
						// Download complete - delete from pending queue
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty()) { AudioCacheService.this.pendingDownloads = null; }
						}

						// Broadcast downloaded
						broadcastDownloaded(key, path);

						// Update the foreground notification service
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// Save cache to disk
							saveIfChanged();

							// Stop the foreground service
							stopForeground(true);
						}
					}
					else
					{
						// Broadcast downloaded, even though we didn't request it
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.example.tamer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// Pick up the URL that was downloaded to the cache
				String key = intent.getStringExtra("com.example.tamer.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// If this is a pending download, perform needed actions
					if (isPending(key))
					{
						// Download complete - delete from pending queue
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}

						// Update the foreground notification service
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// Save cache to disk
							saveIfChanged();

							// Stop the foreground service
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.tamer.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				// Pick up the URL that was downloaded to the cache
				String key = intent.getStringExtra("com.example.tamer.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// If this is a pending download, perform needed actions
					if (isPending(key))
					{
						// Download complete - delete from pending queue
						if (AudioCacheService.this.pendingDownloads != null)
						{
							AudioCacheService.this.pendingDownloads.remove(key);
							if (AudioCacheService.this.pendingDownloads.isEmpty())
							{
								AudioCacheService.this.pendingDownloads = null;
							}
						}

						// Update the foreground notification service
						AudioCacheService.this.activeDownloads--;
						if (AudioCacheService.this.activeDownloads <= 0)
						{
							AudioCacheService.this.activeDownloads = 0;

							// Save cache to disk
							saveIfChanged();

							// Stop the foreground service
							stopForeground(true);
						}
					}
				}
			}
		}
	}

}
