package com.ixlerel.dev22199.app756175;

/**
 * The cache-status side of AudioCacheService, as its clients hold it. Despite its name it has
 * nothing to do with ads.
 */
public interface AdLoader {

	/**
	 * Told of every state change of a cache entry.
	 */
	interface CacheStatusCallback {
		/**
		 * Called after the map's lock is released, on whichever thread changed the state.
		 */
		void onStatusChanged(String uri, CacheItem.CacheState state);
	}
}
