package com.GarvoNex.tamer;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: marks KEY as downloaded
 * at PATH in the map of AUDIO_CACHE_FILENAME, writes that file, then broadcasts SAVED.
 */
public class AudioCacheUpdater extends CacheWorker {

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void work(Intent request)
	{
		String filename = request.getStringExtra("com.example.tamer.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.example.tamer.extra.KEY");

		try
		{
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null)
			{
				try { map = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize()); }
				catch (FileNotFoundException e)
				{
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}

			map.setFilePath(key, request.getStringExtra("com.example.tamer.extra.PATH"));
			map.setMerged(key, true);
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

			map.save(this, filename);
			broadcast("SAVED", request);
		}
		catch (IOException e)
		{
			broadcastError(request, e.toString());
		}
	}
}
