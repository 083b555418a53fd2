package com.ixlerel.dev22199.app756175;

/**
 * One entry of the offline cache, as AudioCacheMap hands it out: a copy, so reading its fields
 * needs no lock.
 */
public class CacheItem {

	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

	public CacheState state = CacheState.NONE;
	/** The downloaded file is confirmed on disk. */
	public boolean pinned;
	/** Name of the entry's file in the cache directory, or "" when it has none. */
	public String fileName = "";
	/** Full path of the entry's file, or "". */
	String path = "";
	int progress;

	/** A fresh entry that is in no cache. */
	public static CacheItem empty() {
		// Every field keeps its default: state NONE, not pinned, empty file name and path.
		return new CacheItem();
	}
}
