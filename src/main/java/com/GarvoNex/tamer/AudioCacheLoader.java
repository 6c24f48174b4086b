package com.GarvoNex.tamer;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new cache map and registers it under that
 * name, then broadcasts LOADED; FILE_NOT_FOUND when the file is missing, or is a merge source
 * already flagged as not found; ERROR when it can't be read.
 */
public class AudioCacheLoader extends CacheWorker {

	public AudioCacheLoader()
	{
		super("AudioCacheLoader", false);
	}

	@Override
	protected void work(Intent request)
	{
		String filename = request.getStringExtra("com.example.tamer.extra.FILENAME");
		if (request.getBooleanExtra("com.example.tamer.extra.MERGE_AND_DELETE", false)
				&& getSharedPreferences("AudioCacheService", MODE_PRIVATE).getBoolean("notfound_" + filename, false))
		{
			broadcast("FILE_NOT_FOUND", request);
			return;
		}

		try
		{
			AudioCacheMap map = AudioCacheMap.load(this, filename, AudioCacheService.getDefaultCacheSize());
			if (this.cancelled)
			{
				broadcast("CANCELLED", request);
				return;
			}
			AudioCacheService.registerCache(filename, map);
			broadcast("LOADED", request);
		}
		catch (FileNotFoundException e)
		{
			broadcast("FILE_NOT_FOUND", request);
		}
		catch (IOException e)
		{
			broadcastError(request, e.toString());
		}
	}
}
