package com.GarvoNex.tamer;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED; ERROR when no map is registered under that name or the write fails.
 */
public class AudioCacheSaver extends CacheWorker {

	public AudioCacheSaver()
	{
		super("AudioCacheSaver", true);
	}

	@Override
	protected void work(Intent request)
	{
		String filename = request.getStringExtra("com.example.tamer.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(filename);
		if (map == null)
		{
			broadcastError(request, "No cache is registered under " + filename);
			return;
		}

		try
		{
			map.save(this, filename);
			broadcast("SAVED", request);
		}
		catch (IOException e)
		{
			broadcastError(request, e.toString());
		}
	}
}
