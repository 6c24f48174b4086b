package com.GarvoNex.tamer;

import android.app.IntentService;
import android.content.Intent;

/**
 * A background worker of the {@link AudioCacheService}: it handles one request at a time and
 * answers with local broadcasts named com.example.tamer.NAME.broadcast.WHAT, which carry the
 * request's extras back. Stopping it cancels the request in hand.
 */
abstract class CacheWorker extends IntentService {

	// Apart from the service's own R.id.audio_download_notification, which its downloads keep
	private static final int NOTIFICATION_ID = 1;

	private final String broadcastPrefix;
	private final boolean foreground;
	protected volatile boolean cancelled;

	/**
	 * @param name The worker's name in its broadcasts' actions
	 * @param foreground True when it is started with startForegroundService
	 */
	CacheWorker(String name, boolean foreground)
	{
		super(name);
		this.broadcastPrefix = "com.example.tamer." + name + ".broadcast.";
		this.foreground = foreground;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (this.foreground)
		{
			startForeground(NOTIFICATION_ID, new android.support.v4.app.NotificationCompat.Builder(this, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setOngoing(true)
					.setShowWhen(false)
					.build());
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		if (intent == null) { return; }
		if (this.cancelled) { broadcast("CANCELLED", intent); }
		else { work(intent); }
		if (this.foreground) { stopForeground(true); }
	}

	/**
	 * Carries out one request, and answers it with a broadcast.
	 */
	protected abstract void work(Intent request);

	@Override
	public void onDestroy()
	{
		this.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Broadcasts an answer, with the request's extras.
	 */
	protected final void broadcast(String what, Intent request)
	{
		Intent intent = new Intent(this.broadcastPrefix + what);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (request.getExtras() != null) { intent.putExtras(request.getExtras()); }
		android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	protected final void broadcastError(Intent request, String message)
	{
		broadcast("ERROR", new Intent(request).putExtra("com.example.tamer.extra.ERROR_MESSAGE", message));
	}
}
