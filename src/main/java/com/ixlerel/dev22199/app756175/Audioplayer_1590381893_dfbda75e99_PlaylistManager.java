/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist from a file, EXPAND builds a larger playlist from string-array resources, and SAVE
 * writes the shared playlist back to a file. Results go out as local broadcasts carrying the file
 * name, playlist id or status name. The static lastPlaylist links the actions: a delivered load or
 * expansion stores it, and EXPAND and SAVE read it. Every status change is also persisted to
 * private shared preferences, so other components can query it through readStatus and the is…
 * helpers. A CANCEL intent does its work in onStartCommand on the main thread, so it can reach a
 * load or expansion already running.
 */
package com.ixlerel.dev22199.app756175;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1590381893_dfbda75e99_PlaylistManager extends IntentService {
	/**
	 * Actions handled in onHandleIntent; CANCEL does its work in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of the replies; ERROR and NOT_LOADED carry EXTRA_STATUS with the status name at the
	 * time of sending.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Resource ids of four string arrays read together during expansion.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Ignored unless EXTRA_FILENAME is present; savePlaylist reports ERROR_SAVING when the name is
	 * null or empty.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Maximum age of the stored file for a load. Zero or a negative value turns off the freshness
	 * check, and onHandleIntent uses 86400000 ms when the extra is absent.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Shared by every instance in the process; holds the playlist from the latest delivered load
	 * or expansion, or one given through setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. It is never
	 * reset, so once set, later loads and expansions in this instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the running work from another
	 * thread; savePlaylist also replaces loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Every change goes through setStatus, which persists it as well.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1590381893_dfbda75e99_PlaylistManager() {
		super(Audioplayer_1590381893_dfbda75e99_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * The max age of 0 turns the freshness check off, so the file is read whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String pathToFile) {
		Intent intent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Audioplayer_1590381893_dfbda75e99_PlaylistManager.class);
		 
		intent.putExtra(EXTRA_FILENAME, pathToFile);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		 
		return intent;
	}
	
	/**
	 * Returns the playlist, or null when loading was cancelled or failed, or the file is stale or
	 * missing; the status reached is left in status for the caller. Example with a limit of
	 * 86400000: a file stamped 90000000 ms before loading began gives STALE and null, while one
	 * stamped 1000 ms before is read, marked FRESH and passed to AudioService.
	 */
	private Playlist loadPlaylist(String pathToFile, long fileSufficientlyFreshMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				// Taken before load, so the file's age is measured from the moment loading began.
				final long currentTime = System.currentTimeMillis();
			
				loader.load(this, pathToFile);
				// A cancelled or failed loader yields null with the status still LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageOfFile = (currentTime - loader.timestamp);
					// A negative age, a timestamp later than the start of loading, also counts as
					// stale.
					if (fileSufficientlyFreshMilliSecs > 0 && (ageOfFile < 0 || ageOfFile > fileSufficientlyFreshMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} 
			catch (FileNotFoundException e) {
				// A missing file gets its own status, NOT_FOUND, and no stack trace.
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(errorStatus);
		}
		
		return playlist;
	}
	
	@Override 
	public void onCreate() {
		super.onCreate();
		// Must exist before any intent is handled, because every reply is sent through it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, because savePlaylist reuses the loader
		// field for the write; the expander is cancelled whenever it is running or pending.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				String pathToFile = intent.getStringExtra(EXTRA_FILENAME);
				final long fileSufficientlyFreshMilliSecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				
				// Both null and empty names end in ERROR_LOADING and an error broadcast.
				final boolean hasPathToFile = !((null == pathToFile) || ("".equals(pathToFile)));
				if (!hasPathToFile) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(pathToFile, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(pathToFile, fileSufficientlyFreshMilliSecs);
				
				// Checked after loading, because a CANCEL can arrive on the main thread while
				// loadPlaylist runs; an expander left cancelled by an earlier EXPAND also counts.
				final boolean aborted = cancelled 
						|| (loader!=null && loader.isCancelled()) 
						|| (expander!=null && expander.isCancelled());
				
				if (aborted) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(pathToFile, null);
				} else {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a delivered load replaces lastPlaylist, which later EXPAND and
							// SAVE intents work on.
							lastPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, pathToFile);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING
						// apart from a failed load that is still LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, pathToFile);
						broadcastManager.sendBroadcast(broadcast);
					}
				} // /if (otherwise) 
			} // /if (ACTION_LOAD.equals(action))
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Without a shared playlist there is nothing to extend, so an error goes out with
				// neither a file name nor an id.
				final Playlist currentPlaylist = Audioplayer_1590381893_dfbda75e99_PlaylistManager.lastPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// Kept so that error broadcasts name the playlist the expansion started from.
				final String requestingPlaylistId = currentPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String pathToFile = intent.getStringExtra(EXTRA_FILENAME);
				final boolean hasPathToFile = !("".equals(pathToFile));
				final boolean saveAfterExpansion = (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && hasPathToFile);
				
				Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before tracks are added, so a CANCEL arriving
						// meanwhile can reach it; it keeps the current playlist's id and title.
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The asset folder, play modes and owner are copied from the current playlist
							// so the expanded playlist finds the same assets and keeps the same shuffle,
							// repeat and owning screen.
							expander.assetPath = currentPlaylist.folder;
							expander.shuffleMode = currentPlaylist.shuffleMode;
							expander.repeatMode = currentPlaylist.repeatMode;
							expander.ownerClassName = currentPlaylist.ownerClassName;
							// build produces the expanded playlist, which replaces lastPlaylist
							// below when it is delivered.
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} // /if
					} // /if
				} // if (otherwise)
				
				// A cancellation during addTracks or build takes precedence over a built playlist.
				if ((expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, requestingPlaylistId);
				} else {
					if (playlist != null) {
						// Set before the broadcast and the optional save, which moves the status
						// on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// The service is told about the newly built playlist.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						
						if (saveAfterExpansion) {
							savePlaylist(playlist, pathToFile);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, requestingPlaylistId);
					}
				} // /if (otherwise) ((expander!=null && expander.isCancelled()))
			} // /if (ACTION_EXPAND.equals(action))
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever the shared playlist holds at this moment.
				Playlist playlist = Audioplayer_1590381893_dfbda75e99_PlaylistManager.lastPlaylist;
				String pathToFile = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, pathToFile);
			} // /if (ACTION_SAVE.equals(action))
			else if (ACTION_CANCEL.equals(action)) {
				// do nothing - the Service will be cancelled in onStartCommand()
			} // /if (ACTION_CANCEL.equals(action))
		} // /if
	}
	
   	/**
   	 * Writes through a PlaylistLoader that wraps the playlist. Success gives SAVED and a SAVED
   	 * broadcast; an IOException gives ERROR_SAVING and an error broadcast with the file name. A
   	 * null playlist or a null or empty name is rejected before any write.
   	 */
   	private void savePlaylist(Playlist playlist, String pathToFile) {
   		boolean saveError = (playlist == null);
   		saveError = saveError || (pathToFile == null);
   		saveError = saveError || ("".equals(pathToFile));
   		if (saveError) {
   			setStatus(PlaylistStatus.ERROR_SAVING);
   			broadcastError(pathToFile, null);
   		} else {
			// Set again here because expansion calls this method directly after EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, pathToFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(pathToFile);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(pathToFile, null);
			}	
		}
	}
	
   	/**
   	 * Updates the in-memory status and persists it under the key STATUS.
   	 */
   	private void setStatus(PlaylistStatus status) {
   		this.status = status;
   		saveStatus("STATUS", status);
   	}
   	
   	/**
   	 * Sends the current status name, so setStatus must be called first; the file name and playlist
   	 * id are added only when they are non-null.
   	 */
   	private void broadcastError(String pathToFile, String requestingPlaylistId) {
   		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (pathToFile != null) broadcast.putExtra(EXTRA_FILENAME, pathToFile);
		if (requestingPlaylistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, requestingPlaylistId);
		broadcastManager.sendBroadcast(broadcast);
   	}
   	
   	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			// if the Service is still running (not destroyed),
			// we cancel the loader and expander immediately
			if (loader!=null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander!=null) expander.cancel();
			
			// onDestroy follows and cancels whatever is still running or pending.
			stopSelf();
		}

		// The CANCEL intent is still queued by IntentService, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	private void saveStatus(String preferenceKey, PlaylistStatus preferenceValue) {
   		final SharedPreferences preferences = getSharedPreferences("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceKey, preferenceValue.name());
				// commit writes synchronously on the worker thread before setStatus returns.
				editor.commit();
			}
		}
   	}
   	
   	private void broadcastPlaylistSaved(String pathToFile) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, pathToFile);
		broadcastManager.sendBroadcast(broadcast);
	}
   	
   	static Playlist getLastPlaylist() {
   		return lastPlaylist;
   	}
   	
   	/**
   	 * Lets other code give EXPAND and SAVE a playlist without a LOAD.
   	 */
   	static void setLastPlaylist(Playlist playlist) {
   		lastPlaylist = playlist;
   	}
   	
	/**
	 * Gives UNKNOWN when STATUS was never written; otherwise valueOf turns the name that
	 * saveStatus stored back into a status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	   	
	/**
	 * These checks read the persisted value, so callers need no running instance. For example,
	 * SAVING makes isSavingOrExpanding true and isLoadingOrExpanding false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
   		return (status == PlaylistStatus.EXPANDING);
   	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
   		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
   		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   	}
	
   	/**
   	 * The preferences file name followed by a trailing dot.
   	 */
   	public static String getKeyPrefix() {
		return "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_dfbda75e99.PlaylistManager.";
	}
}
