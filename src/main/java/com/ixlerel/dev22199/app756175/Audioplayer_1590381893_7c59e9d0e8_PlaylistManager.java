/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD reads a playlist through PlaylistLoader and
 * stores it in the static currentPlaylist. EXPAND builds a new playlist from that current one plus
 * string-array resources. SAVE writes the current playlist back through a loader. Each step goes
 * through setStatus, which keeps the status in a field and in SharedPreferences so the static
 * readStatus helpers can poll progress. CANCEL is handled in onStartCommand, which flags any
 * loader or expander the worker is using.
 */
package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.ixlerel.dev22199.app756175.Playlist.PlaylistExpander;
import com.ixlerel.dev22199.app756175.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590381893_7c59e9d0e8_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_7c59e9d0e8.PlaylistManager.";
	/**
	 * Same as ACTION_PREFIX with its trailing dot removed by the regex, so the preferences file is
	 * named after the prefix up to PlaylistManager.
	 */
	private static final String PREFS_KEY = ACTION_PREFIX.replaceAll("\\.$", "");
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * The product is 86,400,000, computed in int, which holds it, before widening to long; LOAD
     * uses it only when the intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    public static final long ONE_DAY_IN_MILLISECS = 24 * 3600 * 1000;
    private static final String EXTRA_PREFIX = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each request replaces them with a new instance.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance; EXPAND and SAVE act on whatever LOAD, EXPAND
     * or setCurrentPlaylist stored last.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
     * this instance's life and makes later LOAD and EXPAND requests report a cancellation.
     */
    private volatile boolean cancelled;
	
	public Audioplayer_1590381893_7c59e9d0e8_PlaylistManager() {
		super(Audioplayer_1590381893_7c59e9d0e8_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String location) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590381893_7c59e9d0e8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, location);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load was cancelled, failed, stale, missing or unreadable; status is
	 * set only for the last three, while cancel and failure leave the status the caller set.
	 */
	private Playlist loadPlaylist(String location, long maxAge) {
		Playlist p = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load so the time spent loading does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, location);
				if (loader.isCancelled() || loader.hasFailed()) {
					return p;
				}
				long age = now - loader.timestamp;
				// A maxAge of 0 or less skips the check, and a future timestamp gives a negative
				// age that counts as stale; with maxAge 86,400,000 and a timestamp two days old,
				// age is 172,800,000, so STALE and null.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return p;
				}
				p = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the LOADED broadcast.
				AudioService.onPlaylistLoaded(p);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Returns the value setStatus last committed, or UNKNOWN if none was stored; the stored string
	 * must match a PlaylistStatus name, since valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
        	cw.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
        	s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return s;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Must be set before any request is handled, because every broadcast helper sends through
        // this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish when the service is destroyed; only load work
		// is cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isPending() || loader.isRunning())) {
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && 
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is stored before the filename check, so even a rejected request passes
				// through LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String location = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = ONE_DAY_IN_MILLISECS;
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
				if (location == null || "".equals(location)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(location, null);
					return;
				}
				Playlist playlist = loadPlaylist(location, maxAge);
				// Checked after loadPlaylist returns, so a CANCEL that arrived during the load
				// wins over any result, even a playlist that did load.
				if (cancelled || 
					(loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(location, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_LOADED);
		                bi.addCategory(Intent.CATEGORY_DEFAULT);
		                currentPlaylist = playlist;
		                bi.putExtra(EXTRA_FILENAME, location);
		                bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                broadcastManager.sendBroadcast(bi);
					}
				} else {
					Intent bi = new Intent();
					bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                bi.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					bi.putExtra(EXTRA_STATUS, status.name());
					bi.putExtra(EXTRA_FILENAME, location);
					broadcastManager.sendBroadcast(bi);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist stored by an earlier LOAD, EXPAND or setCurrentPlaylist;
				// without one the request fails at once.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				int filesResId = 0;
				// Each resource id defaults to 0 when its extra is missing; the four arrays are
				// read later with getStringArray.
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, filesResId);
				int titlesResId = 0;
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, titlesResId);
				int descriptionsResId = 0;
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
				int trackTypesResId = 0;
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
				String location = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// A null location still passes this test; savePlaylist then rejects it and reports
				// ERROR_SAVING.
				if (!"".equals(location)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						// Copies id, title, folder, shuffle and repeat modes and owner class from
						// the current playlist, then adds the tracks from the four arrays and
						// builds a new playlist.
						expander = new PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.assetPath = playlist.folder;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.ownerClassName = playlist.ownerClassName;
							expandedPlaylist = 
								expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// Checked after build, so a CANCEL sent during expansion overrides the result and
				// no EXPANDED broadcast or save follows.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
                if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent bi = new Intent();
						bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
		                bi.addCategory(Intent.CATEGORY_DEFAULT);
		                // The expanded playlist replaces the current one, so a later SAVE writes
		                // the expanded version.
		                currentPlaylist = expandedPlaylist;
		                bi.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                broadcastManager.sendBroadcast(bi);
					}
	                // Runs in the same worker call after the EXPANDED broadcast, so receivers get
	                // EXPANDED before SAVED or the save error.
	                if (saveAfterExpanding) {
		                savePlaylist(expandedPlaylist, location);
	                }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
	            }
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds now; a null playlist or an empty location
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String location = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, location);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing; onStartCommand() has taken care of this
			}
		}
	}

	/**
	 * Runs on the main thread when the intent arrives, before IntentService queues it, so a CANCEL
	 * reaches work already running on the worker thread instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The CANCEL intent is still passed to super and queued, where onHandleIntent
				// ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String location) {
		// A null playlist, a null location or an empty location all end in ERROR_SAVING and an
		// error broadcast instead of a save.
		if (playlist != null && location != null && !"".equals(location)) {
			setStatus(PlaylistStatus.SAVING);
			// The new loader wraps the playlist and replaces any loader left by a load, so
			// onDestroy checks this one.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, location);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(location);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(location, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(location, null);
		}
	}

	/**
	 * Updates the field used in broadcasts and stores the same name in preferences, so readStatus
	 * in other components sees each step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String location) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_PLAYLIST_SAVED);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_FILENAME, location);
        broadcastManager.sendBroadcast(bi);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = 
	    	getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
	    if (prefs != null) {
	    	Editor editor = prefs.edit();
	    	if (editor != null) {
	        	editor.putString(key, status.name());
	        	// commit writes synchronously, so the value is stored before the next broadcast
	        	// goes out.
	        	editor.commit();
	        }
	    }
	}

	/**
	 * Status is always included, while location and playlist id are added only when non-null, so
	 * receivers must handle their absence.
	 */
	private void broadcastError(String location, String playlistId) {
		Intent bi = new Intent();
		bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
        if (location != null) {
        	bi.putExtra(EXTRA_FILENAME, location);
        }
        if (playlistId != null) {
        	bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bi);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// EXPANDING also counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
}
