/*
 * Binds a Playlist, which may be null and can be swapped through setPlaylist, to RecyclerView
 * rows. Each row reads its cache state from the AudioCacheService map registered under CACHE_FILE
 * at bind time; the adapter keeps no copy of that state. The cache receiver is registered on
 * attach and removed on detach, so rows refresh from broadcasts only while the adapter is
 * attached. The marker and the playback actions both depend on isCurrent, which combines the
 * playlist's current index with its player state.
 */
package com.ixlerel.dev22199.app756175;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists a playlist's tracks with their title and description, marks the current one and shows
 * each track's state in the offline cache, kept up to date from the cache's broadcasts. A tap
 * hands the row to the ItemClickListener; a long press opens the row's context menu, which the
 * screen fills through the ContextMenuListener and this adapter completes with the row's playback
 * and cache actions (groups 11 to 19, handled by the screens' onContextItemSelected; the item id
 * is the row).
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<PlaylistAdapter2.RowHolder> {

	/**
	 * Gets the adapter position of the tapped row, which is RecyclerView.NO_POSITION (-1) while
	 * the row is being removed or rebound.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Called before the adapter adds its own items to the same menu.
	 */
	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Every item on a row's menu has the row position as its id, so only the group tells one
	 * action from another.
	 */
	static final int GROUP_SAVE_AND_PLAY = 11;
	static final int GROUP_SAVE = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_RESUME = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_RESTART = 18;
	static final int GROUP_DELETE = 19;

	/** The cache file every screen makes live; its map holds the tracks' cache states. */
	private static final String CACHE_FILE = "audio_cache.dat";
	/**
	 * Action of the cache's state broadcasts; their FILE extra is the track's uri, which
	 * indexOfUri turns back into a row.
	 */
	private static final String STATUS_CHANGE = "com.ixlerel.dev22199.app756175.AudioCache.broadcast.STATUS_CHANGE";

	private final Context context;
	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayout;
	/**
	 * Replaced by setPlaylist and read by the receiver and by every binding; null shows an empty
	 * list.
	 */
	private Playlist playlist;

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A uri that is not in the playlist, or a broadcast that arrives with no playlist,
			// gives -1 and changes no row; otherwise only that one row is rebound.
			int position = playlist != null ? playlist.indexOfUri(intent.getStringExtra("com.ixlerel.dev22199.app756175.extra.FILE")) : -1;
			if (position >= 0)
				notifyItemChanged(position);
		}
	};

	public PlaylistAdapter2(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole list is redrawn because the new playlist may differ from the old one in size
		// and order.
		notifyDataSetChanged();
	}

	/** The row's track, null when there is none. */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		IntentFilter filter = new IntentFilter(STATUS_CHANGE);
		// An intent matches a filter only if the filter lists every category the intent carries,
		// so the filter needs DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		// Pairs with the registration on attach; without it the broadcast manager would keep
		// holding the receiver, and through it this adapter.
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because the RecyclerView adds the row itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The position is read when the tap happens rather than captured here, since the
				// holder is reused for other rows.
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The screen's items are added first, then the row's cache and playback actions.
				int position = holder.getAdapterPosition();
				contextMenuListener.onCreateItemContextMenu(menu, position);
				addRowActions(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		// Assumes a non-null playlist, which holds whenever getItemCount is above 0.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// The current row shows the paused mark while paused and the playing mark otherwise; every
		// other row, and all rows while the player is stopped, show nothing.
		holder.marker.setText(isCurrent(position) ? playlist.playerState == AudioService.PlaybackState.Paused ? "❚❚" : "▶" : "");
		CacheItem cached = cacheItem(item);
		// Precedence is pinned, then downloading, then failed. For example, a pinned track whose
		// state is QUEUED still reads as saved. Any other state gives 0 and an empty label.
		int state = cached.pinned ? R.string.audio_row_saved
				: isDownloading(cached) ? R.string.audio_row_downloading
				: cached.state == CacheItem.CacheState.ERROR ? R.string.audio_row_failed : 0;
		holder.state.setText(state != 0 ? context.getString(state) : "");
	}

	private static CacheItem cacheItem(AudioItem item) {
		AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
		// With no map registered under the file, binding goes on with CacheItem.empty().
		return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
	}

	private static boolean isDownloading(CacheItem cached) {
		// A queued track already counts as downloading, so it is labelled and offered Cancel like
		// one in progress.
		return cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING;
	}

	/** The current row, while the player is not stopped. */
	private boolean isCurrent(int position) {
		// Being the current index is not enough: while the player is stopped no row is current, so
		// no row gets a marker and every row offers Play.
		return playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped;
	}

	/**
	 * Picks the cache actions with the same precedence as the state label: Delete when pinned,
	 * Cancel while downloading, otherwise Save and play plus Save if the track is downloadable. It
	 * then adds Play for other rows, or Resume or Pause, Stop and Restart for the current row.
	 */
	private void addRowActions(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		// No actions are added when the row has no track, for instance when there is no playlist.
		if (item == null)
			return;
		CacheItem cached = cacheItem(item);
		if (cached.pinned) {
			menu.add(GROUP_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
		} else if (isDownloading(cached)) {
			menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
		} else if (item.isDownloadable()) {
			menu.add(GROUP_SAVE_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_save_and_play);
			menu.add(GROUP_SAVE, position, Menu.NONE, R.string.audio_context_menu_save);
		}
		if (!isCurrent(position)) {
			menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
			return;
		}
		if (playlist.playerState == AudioService.PlaybackState.Paused)
			menu.add(GROUP_RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
		else
			menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
		menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
		menu.add(GROUP_RESTART, position, Menu.NONE, R.string.audio_context_menu_restart);
	}

	/**
	 * Looks up the four views once per row so binding does no findViewById; the row layout must
	 * contain all four ids.
	 */
	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView marker;
		final TextView title;
		final TextView description;
		final TextView state;

		RowHolder(View row) {
			super(row);
			marker = (TextView) row.findViewById(R.id.row_marker);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (TextView) row.findViewById(R.id.row_state);
		}
	}
}
