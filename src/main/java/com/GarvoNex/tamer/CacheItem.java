package com.GarvoNex.tamer;

/**
 * The cache entry for one URI: where its file lies, how big it is, how far it got, and whether the
 * file has been merged into the cache.
 */
public class CacheItem {

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String filePath = "";
	public int size;
	public CacheStatus status = CacheStatus.READY;
	public boolean merged;

	/**
	 * The item for a URI that the cache does not hold.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}

	final CacheItem copy()
	{
		CacheItem item = new CacheItem();
		item.filePath = this.filePath;
		item.size = this.size;
		item.status = this.status;
		item.merged = this.merged;
		return item;
	}
}
