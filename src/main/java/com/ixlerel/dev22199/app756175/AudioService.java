package com.ixlerel.dev22199.app756175;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists. This first version holds only the playback states and the hooks
 * the playlist managers call; the playback itself comes with issue 4.
 */
public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * The playlist a playlist manager last loaded, or last expanded from (the managers pass the
	 * list as it was before expansion). Static, as the managers call without an instance.
	 */
	private static volatile Playlist managedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		managedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		managedPlaylist = playlist;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
