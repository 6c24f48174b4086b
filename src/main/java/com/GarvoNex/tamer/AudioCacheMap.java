package com.GarvoNex.tamer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Maps each audio URI to its {@link CacheItem}, holding at most maxItems items: past that the
 * least recently used item is dropped and its file deleted.
 * <p>Stored as plain text, one item a line, the least recently used first:
 * URI, file path, size, status and merged, separated by tabs.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	public StatusListenerHost.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final int maxItems;
	// In access order, so the first entry is the least recently used
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxItems, DeleteListener deleteListener)
	{
		this.maxItems = maxItems;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean containsItem(String key)
	{
		return key != null && this.items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = key != null ? this.items.get(key) : null;
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * @return True when the item's file has been merged into the cache
	 */
	public synchronized boolean isFileCached(String key)
	{
		return getItem(key).merged;
	}

	public synchronized String getFilePath(String key)
	{
		return getItem(key).filePath;
	}

	/**
	 * @return The name part of the item's file path
	 */
	public String getFileName(String key)
	{
		return new File(getFilePath(key)).getName();
	}

	public void setFilePath(String key, String path)
	{
		edit(key).filePath = path;
	}

	public void setMerged(String key, boolean merged)
	{
		edit(key).merged = merged;
	}

	public void setSize(String key, int size)
	{
		edit(key).size = size;
	}

	public void setStatus(String key, CacheItem.CacheStatus status)
	{
		edit(key).status = status;
		statusChanged(key, status);
	}

	public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status)
	{
		CacheItem item = edit(key);
		item.size = size;
		item.status = status;
		statusChanged(key, status);
	}

	/**
	 * The folder that downloads go to: the app's cache folder, where Android points java.io.tmpdir.
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
	}

	/**
	 * @return A full path in the download folder, named after the URI's last segment, that no file
	 * and no other item uses yet
	 */
	public synchronized String generateFileName(String uri)
	{
		String name = android.net.Uri.parse(uri).getLastPathSegment();
		name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0 || name.matches("\\.+")) { name = "audio"; }

		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(getDirectory(), name);
		for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++)
		{
			file = new File(getDirectory(), base + "-" + i + extension);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Copies the other map's entries in; the other's entry wins where both hold a key.
	 */
	public void merge(AudioCacheMap other)
	{
		// The snapshot's items are copies already
		for (Map.Entry<String, CacheItem> entry : other.snapshot())
		{
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Writes the items to the app's private file of that name, in the plain text form that
	 * {@link #load} takes.
	 */
	public void save(Context context, String filename) throws IOException
	{
		Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8);
		try
		{
			for (Map.Entry<String, CacheItem> entry : snapshot())
			{
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.size + "\t" + item.status.name() + "\t" + item.merged + "\n");
			}
		}
		finally
		{
			writer.close();
		}
	}

	/**
	 * Reads a map that {@link #save} wrote to the app's private file of that name.
	 * @throws java.io.FileNotFoundException When there is no such file
	 * @throws IOException When the file can't be read or a line is not an item
	 */
	public static AudioCacheMap load(Context context, String filename, int maxItems) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(maxItems, null);
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.length() == 0) { continue; }
				String[] fields = line.split("\t", -1);
				try
				{
					CacheItem item = new CacheItem();
					item.filePath = fields[1];
					item.size = Integer.parseInt(fields[2]);
					item.status = CacheItem.CacheStatus.valueOf(fields[3]);
					item.merged = Boolean.parseBoolean(fields[4]);
					map.put(fields[0], item);
				}
				catch (RuntimeException e)
				{
					throw new IOException("Not a cache item: " + line, e);
				}
			}
		}
		finally
		{
			reader.close();
		}
		return map;
	}

	private synchronized List<Map.Entry<String, CacheItem>> snapshot()
	{
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet())
		{
			entries.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(entry.getKey(), entry.getValue().copy()));
		}
		return entries;
	}

	private synchronized boolean isPathUsed(String path)
	{
		for (CacheItem item : this.items.values())
		{
			if (path.equals(item.filePath)) { return true; }
		}
		return false;
	}

	private CacheItem edit(String key)
	{
		CacheItem item;
		synchronized (this)
		{
			item = this.items.get(key);
		}
		if (item == null)
		{
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	private void statusChanged(String key, CacheItem.CacheStatus status)
	{
		StatusListenerHost.StatusListener listener = this.statusListener;
		if (listener != null) { listener.onStatusChanged(key, status); }
	}

	/**
	 * Puts an item in, then drops the least recently used items past maxItems, deleting their
	 * files and reporting each to the DeleteListener.
	 */
	private void put(String key, CacheItem item)
	{
		List<Map.Entry<String, CacheItem>> evicted = new ArrayList<Map.Entry<String, CacheItem>>();
		synchronized (this)
		{
			this.items.put(key, item);
			Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
			while (this.items.size() > this.maxItems && iterator.hasNext())
			{
				evicted.add(iterator.next());
				iterator.remove();
			}
		}

		for (Map.Entry<String, CacheItem> entry : evicted)
		{
			String path = entry.getValue().filePath;
			if (path.length() > 0)
			{
				File file = new File(path);
				boolean success = file.delete() || !file.exists();
				DeleteListener listener = this.deleteListener;
				if (listener != null) { listener.onDelete(entry.getKey(), path, success); }
			}
		}
	}
}
