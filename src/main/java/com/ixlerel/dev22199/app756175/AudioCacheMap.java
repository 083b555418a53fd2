package com.ixlerel.dev22199.app756175;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache index: a CacheItem per uri, kept in a file of the app's own files by load and
 * save. Thread-safe. Past its capacity the oldest entry goes, together with its file.
 */
public class AudioCacheMap {

	public interface FileDeleteListener {
		void onFileDeleted(String uri, String path, boolean isDeleted);
	}

	/** Holds nothing: whatever is put in goes again at once. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Directory of the downloaded files, set by AudioCacheService from its Context. */
	public static volatile String cacheDirectory = "";

	public volatile AdLoader.CacheStatusCallback statusCallback;
	public volatile FileDeleteListener deleteListener;

	private final int capacity;
	/**
	 * Insertion order, not access order: "oldest" is the first put, and putting an existing uri
	 * again keeps its place. Capacity 2 with puts a, b, c drops a.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
			// EMPTY has capacity 0, so every put is removed at once.
			if (size() <= capacity)
				return false;
			// Runs inside put, so with this map's lock held; the listener is called under it.
			CacheItem item = eldest.getValue();
			File file = new File(item.path);
			FileDeleteListener listener = deleteListener;
			// Only a pinned entry's file is deleted; an unpinned entry leaves the disk alone. The
			// listener learns whether the delete succeeded.
			if (item.pinned && file.exists()) {
				boolean deleted = file.delete();
				if (listener != null)
					listener.onFileDeleted(eldest.getKey(), item.path, deleted);
			}
			return true;
		}
	};

	public AudioCacheMap(int capacity, FileDeleteListener deleteListener) {
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	public AudioCacheMap() {
		this(AudioCacheService.defaultCacheSize(), null);
	}

	/** The entry of uri, made when missing; call holding the lock. */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Callers get copies, so they cannot change entries outside the lock.
	 */
	private static CacheItem copy(CacheItem item) {
		CacheItem copy = new CacheItem();
		copy.state = item.state;
		copy.pinned = item.pinned;
		copy.fileName = item.fileName;
		copy.path = item.path;
		copy.progress = item.progress;
		return copy;
	}

	/**
	 * One lock for the whole snapshot, so it is consistent; callers then work on it without the
	 * lock.
	 */
	private synchronized Map<String, CacheItem> copies() {
		Map<String, CacheItem> copies = new LinkedHashMap<>();
		for (Map.Entry<String, CacheItem> entry : items.entrySet())
			copies.put(entry.getKey(), copy(entry.getValue()));
		return copies;
	}

	public synchronized boolean contains(String uri) {
		return items.containsKey(uri);
	}

	/** A copy of the entry, or an empty item when there is none. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? CacheItem.empty() : copy(item);
	}

	/** True when the entry's file is marked as on disk. */
	public synchronized boolean isCached(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.pinned;
	}

	public synchronized String getFileName(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? "" : item.fileName;
	}

	public synchronized String getPath(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? "" : item.path;
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item == null ? CacheItem.CacheState.NONE : item.state;
	}

	public String getCachePath() {
		return cacheDirectory;
	}

	/** Where a download of uri goes: a file in getCachePath() named after the uri. */
	public String getTempPath(String uri) {
		String name = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		// The uri's hash prefix keeps apart uris that end in the same name: "<hex of
		// hashCode>-My_Song.mp3".
		return new File(getCachePath(), Integer.toHexString(uri.hashCode()) + "-" + name).getPath();
	}

	public synchronized void setPath(String uri, String path) {
		// Creates the entry when missing, which can evict the oldest one.
		CacheItem item = entry(uri);
		item.path = path;
		item.fileName = new File(path).getName();
	}

	/** Sets the flag that the entry's file is on disk. */
	public synchronized void setAvailable(String uri, boolean available) {
		entry(uri).pinned = available;
	}

	public synchronized void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	/** Every call tells statusCallback, changed or not, so the owner knows the map has news. */
	public void setState(String uri, CacheItem.CacheState state) {
		// The callback runs after the lock is released, so it can take other locks without holding
		// this one.
		synchronized (this) {
			entry(uri).state = state;
		}
		AdLoader.CacheStatusCallback callback = statusCallback;
		if (callback != null)
			callback.onStatusChanged(uri, state);
	}

	public void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
		// Two separate lock sections: a reader in between sees the new progress with the old
		// state.
		setProgress(uri, progress);
		setState(uri, state);
	}

	/** Takes in the other map's entries; where both have a uri, the other map's entry wins. */
	public void mergeFrom(AudioCacheMap other) {
		// The other map's lock is taken and released first, so the two locks are never held
		// together, even when two maps merge each other.
		Map<String, CacheItem> copies = other.copies();
		synchronized (this) {
			// putAll evicts as it goes; a uri already here keeps its place and takes the other's
			// values.
			items.putAll(copies);
		}
	}

	/**
	 * Adds the entries of the app file fileName, stopping early when cancelled. Throws
	 * FileNotFoundException when there is no such file.
	 */
	public void load(Context context, String fileName, Cancellable cancellable) throws IOException {
		// Format, shared with save: int count, then per entry UTF uri, UTF state name, boolean
		// pinned, UTF path, int progress. A truncated file throws EOFException; entries read
		// before it stay in the map.
		try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
			// Cancellation is checked between entries only.
			for (int count = in.readInt(); count > 0 && !cancellable.isCancelled(); count--) {
				String uri = in.readUTF();
				CacheItem item = new CacheItem();
				try {
					// An unknown state name means the file is not an index; earlier entries stay.
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
				} catch (IllegalArgumentException e) {
					throw new IOException(fileName + ": not a cache index", e);
				}
				item.pinned = in.readBoolean();
				item.path = in.readUTF();
				// The file name is not stored; it comes from the path.
				item.fileName = item.path.length() > 0 ? new File(item.path).getName() : "";
				item.progress = in.readInt();
				synchronized (this) {
					items.put(uri, item);
				}
			}
		}
	}

	/** Writes the entries to the app file fileName; a cancelled save leaves the file as it was. */
	public void save(Context context, String fileName, Cancellable cancellable) throws IOException {
		// Snapshot first, so the writing below holds no lock.
		Map<String, CacheItem> copies = copies();
		// Built in memory, so a cancel returns before the file is opened; openFileOutput would
		// truncate it.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The count comes from the same snapshot as the entries, so they always agree.
		out.writeInt(copies.size());
		for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
			if (cancellable.isCancelled())
				return;
			CacheItem item = entry.getValue();
			// writeUTF throws UTFDataFormatException past 65535 encoded bytes, before the file is
			// touched.
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.pinned);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
		// MODE_PRIVATE replaces the whole file.
		try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			bytes.writeTo(file);
		}
	}
}
