/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each step both as a status kept in a private SharedPreferences file and as a
 * local broadcast. A load reads a file through a PlaylistLoader, may reject it as stale, then
 * hands the result to AudioService and stores it in the static currentPlaylist. An expand copies
 * currentPlaylist's settings into a PlaylistExpander, adds tracks from resource string arrays,
 * publishes the result and can save it. Cancel intents are acted on in onStartCommand, which flags
 * whichever loader or expander is in flight.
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

public class Audioplayer_1590381892_48fea05783_PlaylistManager extends IntentService {

	/**
	 * Shared start of every action and broadcast name below, and the value getActionPrefix
	 * returns; the EXTRA_ keys use a different string that does not begin with it.
	 */
	public static final String ACTION_PREFIX = "com.ixlerel.dev22199.app756175.Audioplayer_1590381892_48fea05783.PlaylistManager.";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered in
	 * this app's process get them.
	 */
	public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
    public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    public static final String EXTRA_FILENAME = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Carries PlaylistStatus.name(), so a receiver can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev22199.app756175.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used when a load intent has no max-age extra.
     */
    public static final int DEFAULT_MAX_AGE_MILLIS = 1000 * 60 * 60 * 24; // 24 hrs

	/**
	 * Last value given to updateStatus; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance; expand and
	 * save read it, and setCurrentPlaylist lets other code replace it.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Held in a field, by both load and save, so onStartCommand and onDestroy can mark the loader
     * in use as cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a cancel intent in onStartCommand and read by the load and expand handling.
     */
    private volatile boolean cancelled;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
	public Audioplayer_1590381892_48fea05783_PlaylistManager() {
		super("Audioplayer_1590381892_48fea05783_PlaylistManager");
	}
	
    /**
     * Passing max age 0 turns off the staleness check in loadPlaylist, since only a positive value
     * is compared; an intent without this extra gets DEFAULT_MAX_AGE_MILLIS instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1590381892_48fea05783_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);		
		return intent;
    }
    
	/**
	 * Returns null when the file is stale, missing or unreadable, each after setting a status; if
	 * the loader ends cancelled or failed without throwing, no status is set here, so LOADING
	 * stays until the caller acts.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist retVal = null;

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			PlaylistStatus errorStatus;
			
			try {
				// Taken before load, so the age is measured from when loading started.
				final long t = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = t - loader.timestamp;

					// a positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						// With maxAge 86,400,000 and a timestamp 25 h before t, age is 90,000,000,
						// so STALE is recorded and read is not called.
						updateStatus(PlaylistStatus.STALE);
						return retVal;
					}
					
					// Reached only after the age check passes or is turned off.
					retVal = loader.read(this);				
					
					updateStatus(PlaylistStatus.FRESH);
					
					// AudioService is told here, before onHandleIntent sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(retVal);
				}
				
				return retVal;
			} catch (final FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException extends it; the reverse
				// order does not compile.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (final IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
				
			updateStatus(errorStatus);
		} 

		return retVal;
	}
	
	/**
	 * Lets any component see the service's progress without an instance: returns UNKNOWN when no
	 * status was stored, and valueOf throws IllegalArgumentException if the stored name matches no
	 * constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
				
		// Must stay the same file name as in putStatusPref, or this reads a different store.
		final SharedPreferences pref = context.getSharedPreferences("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_48fea05783.PlaylistManager", Context.MODE_PRIVATE);
				
		if (pref != null && pref.contains("STATUS")) {
			final String name = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(name);
		}
		
		return retVal;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Replaces the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Audioplayer_1590381892_48fea05783_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast helper uses this manager, so none may run before onCreate.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * process the message from the UI and process it in a separate thread
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name shows LOADING
				// briefly and then ERROR_LOADING.
				updateStatus(PlaylistStatus.LOADING);					

				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// createLoadIntent sets 0 here, which disables the age check; a missing extra
				// gives the 24 h default.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// loading was cancelled: notify the UI with an error
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {										
						// Any of three signals counts: the service-wide flag, the loader's state
						// set by onStartCommand, or a cancelled expander left in the field by an
						// earlier expand; this test comes before the null test so a cancelled load
						// is reported as ERROR, not PLAYLIST_NOT_LOADED.
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);				
					} else if (playlist == null) {
						// EXTRA_STATUS carries whatever loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING, or LOADING when the loader failed without
						// throwing.
						final Intent broadcast = new Intent();
				        broadcast.setAction(PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        
				        broadcastManager.sendBroadcast(broadcast);						
					} else {
						// publish the loaded playlist and notify the UI
						if (playlist != null) {
							// Stored before the broadcast so a receiver calling getCurrentPlaylist
							// sees the new playlist.
							currentPlaylist = playlist;
							
							final Intent broadcast = new Intent();
					        broadcast.setAction(PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        
					        broadcastManager.sendBroadcast(broadcast);
						}					
					}				
				} else {
					// A null or empty filename skips loading altogether.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);	
				
				// A local copy of the static field, so a setCurrentPlaylist call during the expand
				// cannot swap the base.
				final Playlist base = currentPlaylist;
				
				Playlist expanded = null;
				
				if (base != null) {
					final String currentId = base.id;
					
					// All four resource ids are passed to getStringArray below, so the caller must
					// supply each of them.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	    final int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	    // A null filename passes the empty-string test, so with the flag set
		    	    // savePlaylist is still called and ends in ERROR_SAVING.
		    	    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		    	    
					// A cancel that arrived earlier stops the expand before any resources are
					// read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);	
					} else if (base != null) {
			            final Resources res = getResources();
			            
			            if (res != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.title);
							
							if (expander != null) {
								final String[] files = res.getStringArray(filesResID);
								final String[] titles = res.getStringArray(titlesResID);
								final String[] descriptions = res.getStringArray(descriptionsResID);
								final String[] trackTypes = res.getStringArray(trackTypeResID);
								
								// The expander takes folder, shuffle, repeat and owner from the
								// base, and its id and title came from the base too, so the
								// expanded playlist keeps the same identity and playback settings.
								expander.assetPath = base.folder;
								expander.shuffleMode = base.shuffleMode;
								expander.repeatMode = base.repeatMode;
								expander.ownerClassName = base.ownerClassName;
								
								// expanded stays null if res was null, so that case ends in
								// ERROR_EXPANDING below.
								expanded = expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes).
										build();
							}
			            }
					}
					
					// playlist was not expanded: notify the UI if it was because the expanding was cancelled				
					if (expander != null && expander.isCancelled()) {
						// Checked before expanded, so a cancel reported by the expander wins even
						// when build returned a playlist.
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentId);
					} else if (expanded != null) {
						// Order here: EXPANDED is stored, AudioService is told, the static
						// playlist is replaced and PLAYLIST_EXPANDED sent; an optional save comes
						// last and moves the status to SAVING, then SAVED or ERROR_SAVING.
						updateStatus(PlaylistStatus.EXPANDED);
						
						// Receives the expanded playlist just built.
						AudioService.onPlaylistExpanded(expanded);
						
						// publish the expanded playlist and notify the UI
						if (expanded != null) {
							currentPlaylist = expanded;
							
							final Intent broadcast = new Intent();
					        broadcast.setAction(PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					        
					        broadcastManager.sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentId);
					}
				} else {
					// No playlist has been loaded or set yet, so there is nothing to expand and no
					// id to report.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);	
				
				// Saves whatever currentPlaylist holds; a null playlist or a null or empty
				// filename ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Reads the stored status rather than the field, so it works from any component without a
	 * service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread when each intent arrives, before IntentService queues it, so a
        // cancel reaches a load or expand already running instead of waiting behind it.
        if (intent != null) {
        	final String action = intent.getAction();
			
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
					
        		stopSelf();
        	}
        }
        
        // Every intent, cancel included, is still handed to IntentService; onHandleIntent does
        // nothing for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader is left alone while saving so the write is not cut short; otherwise an
		// unfinished load is cancelled, and an unfinished expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}			
		}
			
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
    /**
     * Success stores SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty filename, or
     * an IOException stores ERROR_SAVING and sends ERROR with the filename. The new loader
     * replaces the field, so a cancel during the save targets it.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
					
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, filename);

				updateStatus(PlaylistStatus.SAVED);
				
				broadcastPlaylistSaved(filename);
				// Returning here keeps the success path out of the error reporting below.
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);			
    }
    
	/**
	 * Every status change goes through here so the field used in broadcasts and the preference
	 * read by readStatus stay in step.
	 */
	private void updateStatus(final PlaylistStatus status) {
		this.status = status;

		putStatusPref("STATUS", status);
	}
		
	private void broadcastPlaylistSaved(final String filename) {
		final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(EXTRA_FILENAME, filename);
        
        broadcastManager.sendBroadcast(broadcast);
	}		
    
	private void putStatusPref(final String key, final PlaylistStatus playlistStatus) {		
		final SharedPreferences pref = getSharedPreferences("com.ixlerel.dev22199.app756175.Audioplayer_1590381892_48fea05783.PlaylistManager", Context.MODE_PRIVATE);
		
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();	
			
			if (editor != null) {				
				editor.putString(key, playlistStatus.name());
				// commit writes synchronously on the calling thread, so a readStatus that runs
				// after this call returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null, so receivers must treat both as optional.
	 */
	private void broadcastError(final String filename, final String currentID) {		
		final Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (currentID != null) {
        	broadcast.putExtra(EXTRA_PLAYLIST_ID, currentID);
        }
        
        broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
