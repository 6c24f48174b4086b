package com.GarvoNex.tamer;

/**
 * Implemented by what reports cache item status changes to a listener that a caller hands in.
 */
public interface StatusListenerHost {

	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheStatus status);
	}

	void setStatusListener(StatusListener listener);
}
