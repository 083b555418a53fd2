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
 * Loads, expands and saves playlists in a background thread. After
 * any of these operations are performed a relevant broadcast is
 * sent through the LocalBroadcastManager.
 * 
 * Public interface:
 * 
 * ACTION_LOAD:   loads the specified playlist file, unless it is older
 *                than the given maximum age.
 * ACTION_SAVE:   saves the current Playlist to a playlist file.
 * ACTION_EXPAND: expands the current Playlist from string-array
 *                resources and saves the expanded playlist to a file,
 *                if requested.
 * ACTION_CANCEL: stops any running actions (loading/expanding/saving)
 * 
 * The current status is kept in SharedPreferences, so that it can be
 * read from any thread via getStatus().
 *
 * BROADCAST_PLAYLIST_LOADED:     the playlist was loaded; carries the
 *                                filename and the playlist id.
 * BROADCAST_PLAYLIST_NOT_LOADED: loading returned no Playlist; carries
 *                                the filename and EXTRA_STATUS, the
 *                                PlaylistStatus.name()
 * BROADCAST_PLAYLIST_EXPANDED:   the playlist was expanded; carries the
 *                                playlist id.
 * BROADCAST_PLAYLIST_SAVED:      the playlist was saved; carries the
 *                                filename.
 * BROADCAST_ERROR:               any loading, expanding or saving error;
 *                                carries EXTRA_STATUS and, where known,
 *                                EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID.
 */
public class Audioplayer_1590381893_523938decf_PlaylistManager extends IntentService {
	private final static String ACTION_LOAD = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.action.LOAD";
	private final static String ACTION_CANCEL = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.action.CANCEL";
	private final static String ACTION_SAVE = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.action.SAVE";
	private final static String ACTION_EXPAND = "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.action.EXPAND";
	
	private final static String EXTRA_FILENAME = 
		"com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = 
		"com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = 
		"com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID =
		"com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID =
		"com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID =
		"com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID =
		"com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID =
		"com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING =
		"com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private final static String BROADCAST_PLAYLIST_LOADED =
		"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
		"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED =
		"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED =
		"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR =
		"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written from the worker thread by load and save, and read by onDestroy() and
	 * onStartCommand() on the main thread to cancel; volatile so those threads see the latest
	 * instance.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static so the playlist survives between intents and service instances; ACTION_EXPAND and
	 * ACTION_SAVE both fail without it being set first.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never reset, so it affects every later intent handled by
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	
	/**
	 * Creates an IntentService.  Invoked by your subclass's constructor.
	 */
	public Audioplayer_1590381893_523938decf_PlaylistManager() {
		super(Audioplayer_1590381893_523938decf_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Create an intent for calling onStartCommand() with ACTION_LOAD and
	 * the specified filename, without a maximum age.
	 * @param context
	 * @param filename
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audioplayer_1590381893_523938decf_PlaylistManager.ACTION_LOAD, 
				null, 
				context, 
				Audioplayer_1590381893_523938decf_PlaylistManager.class);
		intent.putExtra(Audioplayer_1590381893_523938decf_PlaylistManager.EXTRA_FILENAME, filename);
		// An explicit 0 disables the age check in loadPlaylist(); omitting this extra would make
		// onHandleIntent() fall back to a one-day limit (86400000 ms).
		intent.putExtra(Audioplayer_1590381893_523938decf_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);
		return intent;
	}
	
	/**
	 * Loads the given playlist filename into a Playlist.
	 * @param filename
	 * @return Playlist or null, also when the file is older than maxAgeMilliSecs
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if( loader!=null ) {
			try {
				// The time is taken before load() so that slow opening does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if( !loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A timestamp in the future (negative age) is treated as stale too. For
					// example, with a 60000 ms limit a file written 90000 ms ago is skipped, while
					// one written 30000 ms ago is read.
					if( maxAgeMilliSecs>0L && (age<0 || age>maxAgeMilliSecs) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent()
						// broadcasts it or makes it current.
						AudioService.onPlaylistLoaded(pl);
					}
				}
			} catch( FileNotFoundException e ) {
				setStatus(PlaylistStatus.NOT_FOUND);
				pl = null;
			} catch( IOException e ) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				pl = null;
			}
		}
		return pl;
	}
	
	/**
	 * Gets the current PlaylistStatus.
	 * @return status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
        		"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager", Context.MODE_PRIVATE);
		// contains() is checked first so that UNKNOWN is returned before any status has been
		// written; valueOf() throws if the stored name is not a PlaylistStatus constant.
		if( prefs!=null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the prefix used by this PlaylistManager's actions.
	 * @return String
	 */
	public static String getPrefix() {
		return "com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager.";
	}
	
	/**
	 * Sets the current Playlist.
	 * @param pl
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Saves the provided Playlist to the given filename.
	 * @param pl
	 * @param filename
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if( pl!=null && filename!=null && !"".equals(filename) ) {
			setStatus(PlaylistStatus.SAVING);
			// Reuses the loader field so a CANCEL arriving during the write can reach this loader,
			// although onDestroy() leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if( loader!=null ) {
				boolean success = false; 
				try {
					loader.save(this, filename);
					success = true;
				} catch( IOException e ) {
					e.printStackTrace();
				}
				if( success ) {
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
			}
		}
		// Reached for a null playlist, a null or empty filename, or a failed write; every path out
		// of this method sends exactly one broadcast.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Sets the PlaylistStatus to the given value and saves it to
	 * SharedPreferences.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Sends a Broadcast that the Playlist has been saved successfully.
	 * @param savedFilename
	 */
	private void broadcastPlaylistSaved(String savedFilename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFilename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Saves the name of the given status under the given key in the
	 * SharedPreferences of this PlaylistManager.
	 * @param name
	 * @param value
	 */
	private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
        		"com.ixlerel.dev22199.app756175.Audioplayer_1590381893_523938decf.PlaylistManager", Context.MODE_PRIVATE);
        if( prefs!=null ) {
	        SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	            prefsEditor.putString(name, value.name());
	            // commit() writes synchronously so that a getStatus() call from another thread
	            // right after this sees the new value.
	            prefsEditor.commit();
	        }
        }
	}
	
	/**
	 * Sends a Broadcast whenever an error occurs while loading, expanding
	 * or saving, with the current status and, where given, the filename
	 * and/or playlist id.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so the caller must call setStatus() before broadcasting for the
		// broadcast to carry the right status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if( filename!=null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if( playlistId!=null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Get the currently loaded Playlist, or null if none is set.
	 * @return Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the playlist is expanding.
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		expanding = (getStatus(context)==PlaylistStatus.EXPANDING);
		return expanding; 
	}
	
	/**
	 * Returns true if the playlist is loading or is expanding. As the
	 * status must be determined across all Threads, it is read from
	 * SharedPreferences.
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = getStatus(context);
		loadingOrExpanding = ( status==PlaylistStatus.LOADING ||
				status==PlaylistStatus.EXPANDING );
		return loadingOrExpanding; 
	}
	
	/**
	 * Returns true if the playlist is saving or is expanding.
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = getStatus(context);
		saving = ( status==PlaylistStatus.SAVING ||
				status==PlaylistStatus.EXPANDING );
		return saving; 
	}
	
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels loading and expanding, unless saving is underway.
	 */
	@Override
	public void onDestroy() {
		// A save is never interrupted by the service being destroyed, so a playlist file is not
		// left half written; loading and expanding are cancelled.
		if( status!=PlaylistStatus.SAVING &&
				loader!=null && (loader.isPending() || loader.isRunning()) ) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( expander!=null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle loading, expanding and saving Playlist Intents. The 
	 * final status is saved to SharedPreferences and can be 
	 * accessed from any other Thread or Receiver via getStatus().
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if( intent!=null ) {
			final String action = intent.getAction();
			if( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliSecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if( filename==null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist pl = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked after loadPlaylist() returns, because cancelling
					// does not interrupt the call and a playlist may already have been read.
					if( cancelled || (loader!=null && loader.isCancelled()) || 
							(expander!=null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if( pl!=null ) {
						if( pl!=null ) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current only on success, so STALE, NOT_FOUND
							// and cancelled loads keep the previous playlist.
							currentPlaylist = pl;
							bIntent.putExtra(EXTRA_FILENAME, filename);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(bIntent);
						}
					} else {
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded, e.g. STALE or
						// NOT_FOUND.
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bIntent);
					}
				}
			}
			
			else if( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = currentPlaylist;
				if( pl==null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = pl.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist() then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding =
					!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist finalPlaylist = null;
				if( cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);   // sends a broadcast
				} else if( pl!=null ) {
					Resources res = getResources();
					if( res!=null ) {
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if( expander!=null ) {
							// The resource ids default to 0, and getStringArray() throws
							// Resources.NotFoundException for an id with no array.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] desc = res.getStringArray(descResId);
							String[] types = res.getStringArray(typesResId);
							expander.assetPath = pl.folder;
							expander.shuffleMode = pl.shuffleMode;
							expander.repeatMode = pl.repeatMode;
							expander.ownerClassName = pl.ownerClassName;
							finalPlaylist = expander.addTracks(files, titles, desc, types).build();
						}
					}
				}
				// Checked even when expand() returned a playlist, so that a CANCEL during
				// expansion wins over the result.
				if( expander!=null && expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);   // sends a broadcast
				} else if( finalPlaylist!=null ) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(finalPlaylist);
					if( finalPlaylist!=null ) {
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, so
						// receivers reading getCurrentPlaylist() see the new playlist.
						currentPlaylist = finalPlaylist;
						bIntent.putExtra(EXTRA_PLAYLIST_ID, finalPlaylist.id);
						broadcastManager.sendBroadcast(bIntent);
					}
					if( saveAfterExpanding ) {
						savePlaylist(finalPlaylist, filename);   // sends a broadcast
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);   // sends a broadcast
				}
			}
			
			else if( ACTION_SAVE.equals(action) ) {
				// savePlaylist() sets SAVING again itself; this status is what
				// isSavingOrExpanding() reports meanwhile.
				setStatus(PlaylistStatus.SAVING);
				final Playlist pl = currentPlaylist; 
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);  // sends a broadcast
			}
			
			else if( ACTION_CANCEL.equals(action) ) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * A CANCEL action is handled at once, before it is queued: running
	 * loading and expanding are stopped and the service stops itself.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if( intent!=null ) {
			final String action = intent.getAction();
			if( ACTION_CANCEL.equals(action) ) {
				// Runs on the main thread before the intent is queued, so it can stop work that
				// the worker thread is doing now.
				cancelled = true;
				if( loader!=null ) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if( expander!=null ) {
					expander.cancel();
				}
				// Stops the service itself; CANCEL intents that reach onHandleIntent() are ignored
				// there.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
