/*
 * An IntentService that loads a playlist from a file, expands it from string-array resources or
 * saves it, on its worker thread, and reports each outcome through local broadcasts.
 * onHandleIntent picks the branch from the intent action. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences, so the static helpers can query progress
 * through any ContextWrapper. The loaded or expanded playlist is kept in a static field, so an
 * expand or save intent works on whatever the last successful load or expand left there. Cancel
 * intents are acted on in onStartCommand, which flags the loader and expander that the worker may
 * be using.
 */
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

public class Audioplayer_1590384828_b4c0d4e15f_PlaylistManager extends IntentService {
	/**
	 * Used only for the action and broadcast names; the extra keys are built from a different
	 * literal.
	 */
	protected static final String PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager.";
	
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	protected static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";
	
	protected static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";
	
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	protected static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";
	
	protected static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";
	
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	protected static final String EXTRA_STATUS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";
	
	protected static final String PROPERTY_STATUS = "STATUS";
	
	protected static final String PREFERENCES_NAME = "com.ixlerel.dev22199.app756175.Audioplayer_1590384828_b4c0d4e15f.PlaylistManager";
	
	protected static final String BCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	
	protected static final String BCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	protected static final String BCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	protected static final String BCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	protected static final String BCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expand, and it is read by the expand and save branches.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Broadcast helpers read this at send time, so setStatus must run before each broadcast that
	 * reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by onStartCommand and read by the worker thread, hence volatile; nothing in this class
	 * resets it for the life of the instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Holds the loader from the latest load or save, so onDestroy and a cancel intent can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander builder;

    public Audioplayer_1590384828_b4c0d4e15f_PlaylistManager() {
        super(Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590384828_b4c0d4e15f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * Returns null on cancellation, loader failure, staleness, a missing file or an I/O error;
	 * only the last three set a status here, so the first two leave it at LOADING.
	 */
	private Playlist loadPlaylist(String jsonFilename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time the load itself takes is not counted toward the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, jsonFilename);
				if (loader.isCancelled() || loader.hasFailed()) {
					return null;
				}
				long elapsed = now - loader.timestamp;
				// Example: with a max age of 86,400,000 ms and a timestamp two days old, elapsed
				// is 172,800,000, which exceeds the limit, so the result is STALE; a negative
				// elapsed means a timestamp in the future and is also STALE.
				if (maxAgeMillisecs > 0 
						&& (elapsed < 0 || elapsed > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = loader.read(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored text matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PROPERTY_STATUS)) {
				status = PlaylistStatus.valueOf(
						preferences.getString(PROPERTY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING, without
		// ever entering SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}	
		}
	}
	
	/**
	 * The field and the stored copy are updated together; commit writes synchronously, so the new
	 * value can be read from the preferences as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PROPERTY_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Either id may be null, and then its extra is left out; receivers always get the current
	 * status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This helper and the two below read the stored status, not the field, so they reflect the
	 * last status written even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so they depend on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isPending() || loader.isRunning())) {
			// The loader is cancelled by setting its state directly, while the expander uses its
			// cancel method.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		long maxAgeMillisecs;
		String filename;
		Playlist playlist;
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			// Load JSON playlist from file.
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
			maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after loadPlaylist returns, so a cancellation reports CANCELLED_LOADING
				// and overrides any status loadPlaylist set.
				if (cancelled 
						|| (loader != null && loader.isCancelled()) 
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes current before the broadcast, so receivers
					// calling getCurrentPlaylist see it.
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
				// receivers can tell why nothing was loaded.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			String[] files = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			Resources res = getResources();
			// Each id defaults to 0 when its extra is absent; all four must name string-array
			// resources for getStringArray to succeed.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null filename does not, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = "".equals(filename) ? false 
					: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			// Cancellation is checked here once before building, and again after build below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
			} else if (playlist != null && res != null) {
				// The expander takes the current playlist's id, title, folder, shuffle and repeat
				// modes and owner class name, and the built result replaces the playlist.
				builder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if (builder != null) {
					files = res.getStringArray(filesResId);
					titles = res.getStringArray(titlesResId);
					descriptions = res.getStringArray(descriptionsResId);
					trackTypes = res.getStringArray(trackTypesResId);
					builder.assetPath = playlist.folder;
					builder.shuffleMode = playlist.shuffleMode;
					builder.repeatMode = playlist.repeatMode;
					builder.ownerClassName = playlist.ownerClassName;
					playlist = builder
							.addTracks(files, titles, descriptions, trackTypes)
							.build();
				} else {
					playlist = null;
				}
			} else {
				playlist = null;
			}
			// A cancel that lands during build wins over any playlist that build returned.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// The service is passed the built playlist, not the one as it was before
				// expansion.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
				// Runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED before
				// PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here even when savePlaylist then rejects the input and sets
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(),  filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	/**
	 * Runs before the intent is queued for onHandleIntent, so a cancel can reach the loader or
	 * expander while an earlier intent is still being handled; the cancel intent is still passed
	 * on to super and is ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
        		if (builder != null) {
        			builder.cancel();
        		}
            	stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}

}
