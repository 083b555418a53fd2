package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the current playlist in the background
 * and reports the outcome through local broadcasts.
 */
public class Audioplayer_1590381892_b055d4ff6a_PlaylistManager extends IntentService {
	
	/**
	 * Prefix shared by every action and broadcast name, so names stay unique across the app.
	 */
	private static final String PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_b055d4ff6a.PlaylistManager.";

	/** name of the shared preferences the status is stored in */
	private static final String PREFS_NAME = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_b055d4ff6a.PlaylistManager";
	
	/** action is used to load a playlist from a file */
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	
	/** action is used to save the current playlist to a file */
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	/** action is used to expand a playlist into multiple playlist items */
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	/**
	 * Carries no work of its own: onStartCommand acts on it at once, before it reaches the worker
	 * queue.
	 */
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/** send this broadcast when a playlist is loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * send this broadcast when a playlist could NOT be loaded
	 * 
	 * receivers need to check if the extra STATUS to inform the user what's going on 
	 * and what they can possibly do about it
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * send this broadcast when a playlist is expanded
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * send this broadcast when a playlist has been saved
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * send this broadcast when loading, expanding or saving fails or is cancelled
	 */
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * used to pass the status at the time of the broadcast
	 */
	public static final String EXTRA_STATUS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";

	/**
	 * to indicate which file has been (errornously) loaded or saved
	 */
	public static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";
	
	/**
	 * used to indicate to listeners on which playlist instance they're supposed to work
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * used to pass the maximum age in milliseconds the LAST_PLAYLIST is allowed to be in order to get loaded
	 * the default value is 86400000 milliseconds (24 hours)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/*
	 * used to identify the array of files, which need to get expanded into a playlist item
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";

	/*
	 * used to identify the array of titles for the files given in EXTRA_FILES_RES_ID
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";

	/*
	 * used to identify the array of descriptions for the files given in EXTRA_FILES_RES_ID
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/*
	 * used to identify the array of informations on track type or extra info for the files given in EXTRA_FILES_RES_ID
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/*
	 * used to indicate if a playlist should be saved after it's been expanded
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** loads or saves the playlist file */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
     * thread replaces it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by ACTION_CANCEL and never reset afterwards, so every later load or
     * expand in this service instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist survives the service being stopped between intents; other classes
     * read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audioplayer_1590381892_b055d4ff6a_PlaylistManager() {
        super("Audioplayer_1590381892_b055d4ff6a_PlaylistManager");
    }

    /** creates an intent that loads the given file regardless of its age */
    static Intent createLoadIntent(final Context context, final String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590381892_b055d4ff6a_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the staleness check in loadPlaylist, so the file loads however
    	// old it is.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	broadcaster = LocalBroadcastManager.getInstance(Audioplayer_1590381892_b055d4ff6a_PlaylistManager.this);
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
        	/*
        	 * LOAD LAST PLAYLIST
        	 */
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra given, a saved playlist older than 24 hours is rejected as STALE.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            	// An empty or missing filename fails at once with ERROR_LOADING, and the load is
            	// never attempted.
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
                final Playlist newPlaylist = loadPlaylist(filename, maxAge);
            	// Cancellation is checked after loading, so a playlist that finished loading is
            	// still thrown away if cancel arrived meanwhile.
            	if (cancelled
	                || ((loader != null) && loader.isCancelled()) 	// playlist has been cancelled by user
	                || ((expander != null) && expander.isCancelled())
	            ) { 
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else if (newPlaylist != null) {
                	/*
                	 * new PLAYLIST loaded successfully
                	 */
                	if (newPlaylist != null) {
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // NOTE: only "receivers" that match all filter-specs can receive an Intent!!!
                		// The static playlist is replaced only on success, so a failed or
                		// cancelled load keeps the previous one.
                		currentPlaylist = newPlaylist;
                		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                		broadcaster.sendBroadcast(broadcastIntent);
                	}
                } else {
                	/*
                	 * ERROR LOADING PLAYLIST
                	 */
                	final Intent broadcastIntent = new Intent();
                	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // NOTE: only "receivers" that match all filter-specs can receive an Intent!!!
                	// The status here is whatever loadPlaylist left, for example NOT_FOUND or
                	// STALE, so receivers can tell the cause.
                	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                	broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}
            	// The id is captured before expanding so error broadcasts can name the playlist
            	// even when expansion yields nothing.
            	final String id = playlist.id;
            	// Missing resource extras default to 0, and getStringArray throws for id 0, so
            	// callers must pass all four arrays.
            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Saving happens only when a non-empty filename and the flag are both given; a
            	// null filename also turns the save into an ERROR_SAVING broadcast.
            	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            	Playlist expandedPlaylist = null;
            	if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            	} else {
            		final Resources res = getResources();
            		if (res != null && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null) {
            			final String[] files = res.getStringArray(filesResId);
            			final String[] titles = res.getStringArray(titlesResId);
            			final String[] descriptions = res.getStringArray(descriptionsResId);
            			final String[] trackTypes = res.getStringArray(trackTypesResId);
            			// The asset folder, play modes and owner are copied over so the
            			// expanded playlist plays like the old one.
            			expander.assetPath = playlist.folder;
            			expander.shuffleMode = playlist.shuffleMode;
            			expander.repeatMode = playlist.repeatMode;
            			expander.ownerClassName = playlist.ownerClassName;
            			expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            		}
            	}

            	if (expander != null && expander.isCancelled()) { 	// playlist has been cancelled by user
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, id);
            	} else if (expandedPlaylist != null) {
            		/*
            		 * successfully expanded PLAYLIST items
            		 */
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService is told with the expanded playlist instance, before currentPlaylist
            		// is switched to it.
            		AudioService.onPlaylistExpanded(expandedPlaylist);
                	if (expandedPlaylist != null) {
                		final Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // NOTE: only "receivers" that match all filter-specs can receive an Intent!!!
                		currentPlaylist = expandedPlaylist;
                		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                		broadcaster.sendBroadcast(broadcastIntent);
                	}
                	// A failed save still leaves the expansion in place; only ERROR_SAVING and an
                	// error broadcast follow.
                	if (saveAfterExpanding) {
               			savePlaylist(expandedPlaylist, filename);
                	}
            	} else {
            		/*
            		 * ERROR EXPANDING
            		 */
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, id);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns null on cancel, loader error, stale file, missing file or I/O error; every case
     * except cancel or a loader error sets a matching status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	Playlist newPlaylist = null;
    	if ((loader = new Playlist.PlaylistLoader()) != null) {
    		PlaylistStatus failureStatus = PlaylistStatus.UNKNOWN;
    		try {
	    		// The time is taken before loading, so slow loading never counts toward the file's
	    		// age.
	    		final long now  = System.currentTimeMillis();
				loader.load(Audioplayer_1590381892_b055d4ff6a_PlaylistManager.this, filename);
	            if (!loader.isCancelled() && !loader.hasFailed()) { 
	            	final long age = now - loader.timestamp;
		        	// A timestamp in the future (negative age) also counts as stale whenever a max
		        	// age applies.
		        	if (maxAge > 0 && (age < 0 || age > maxAge)) {
		        		failureStatus = PlaylistStatus.STALE;
		        	} else {
		            	newPlaylist = loader.read(Audioplayer_1590381892_b055d4ff6a_PlaylistManager.this);
		            	setStatus(PlaylistStatus.FRESH);
		            	AudioService.onPlaylistLoaded(newPlaylist);
		        	}
	            }
    		} catch (FileNotFoundException e) {
    			failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				failureStatus = PlaylistStatus.ERROR_LOADING;
				e.printStackTrace();
			}
    		if (failureStatus != PlaylistStatus.UNKNOWN) {
    			setStatus(failureStatus);
    		}
    	}
    	return newPlaylist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or empty filename falls through to ERROR_SAVING, as a thrown IOException
    	// does.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
    			return;
    		}
	    	try {
	    		loader.save(Audioplayer_1590381892_b055d4ff6a_PlaylistManager.this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	        	broadcastPlaylistSaved(filename);
	        	return;
			} catch (IOException e) {
				e.printStackTrace();
	    	}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// The status is also persisted so other components can query it through readStatus without
    	// binding to the service.
    	saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // NOTE: only "receivers" that match all filter-specs can receive an Intent!!!
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // NOTE: only "receivers" that match all filter-specs can receive an Intent!!!
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(final String statusKey, final PlaylistStatus status) {
    	final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	final SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	        	editor.putString(statusKey, status.name());
	        	// commit writes synchronously; this runs on the worker thread except where a
	        	// status is set elsewhere.
	        	editor.commit();
	    	}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so cancel can interrupt work running on
	 * the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
    		String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true; 
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	// stopSelf ends the service, which also triggers onDestroy and drops intents still
            	// queued.
            	stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// a running save is not interrupted
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/** the currently used playlist */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(final Playlist newPlaylist) { currentPlaylist = newPlaylist; }

	/**
	 * reads the last STATUS written to the SharedPreferences
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		// valueOf throws if the stored name no longer matches a PlaylistStatus constant.
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
	
    /**
     * These read the persisted status, so they stay true after a crash left LOADING, SAVING or
     * EXPANDING stored.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) { final PlaylistStatus status = readStatus(contextWrapper); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) { final PlaylistStatus status = readStatus(contextWrapper); return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; }
	
	public static String getActionPrefix() { return PREFIX; }
	
}
