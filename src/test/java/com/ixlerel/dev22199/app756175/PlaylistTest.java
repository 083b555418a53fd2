/*
 * Unit tests of Playlist, its PlaylistExpander builder and AudioItem: which rows a build keeps,
 * how next and previous move under the repeat modes, what shuffle preserves and how sameness is
 * judged, and how items are classified and survive a Parcel. The build helper uses the file names
 * as titles and descriptions and types every row "file".
 */
package com.ixlerel.dev22199.app756175;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist build(Playlist.RepeatMode repeatMode, String... files) {
		String[] types = new String[files.length];
		Arrays.fill(types, "file");
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
		expander.repeatMode = repeatMode;
		return expander.addTracks(files, files, files, types).build();
	}

	@Test
	public void rowsWithoutFileOrKnownTypeAreLeftOutAndNoTrackAtAllBuildsNothing() {
		// The empty file and the unknown type "podcast" are dropped, which leaves a.wav and the
		// live stream, with the first of them current.
		String[] files = { "a.wav", "", "http://h/b.mp3", "http://h/stream" };
		Playlist playlist = new Playlist.PlaylistExpander("id", "title")
				.addTracks(files, files, files, new String[] { "file", "file", "podcast", "live" }).build();
		assertEquals(2, playlist.size());
		assertEquals(Arrays.asList("a.wav", "http://h/stream"), Arrays.asList(playlist.getUri(0), playlist.getUri(1)));
		assertEquals(0, playlist.getCurrentIndex());
		// With every type null no row is kept, and the build returns null.
		assertNull(new Playlist.PlaylistExpander("id", null).addTracks(files, files, files, new String[4]).build());

		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", null);
		// A cancelled expander builds null even from valid rows.
		cancelled.cancel();
		assertNull(cancelled.addTracks(files, files, files, new String[] { "file", "file", "file", "file" }).build());

		// A template without tracks still builds: id and folder both come from assetPath, and the
		// current index is -1.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		template.assetPath = "screen/playlist_0";
		Playlist empty = template.build();
		assertEquals(Arrays.asList("screen/playlist_0", "screen/playlist_0", -1), Arrays.asList(empty.id, empty.folder, empty.getCurrentIndex()));
	}

	@Test
	public void nextAndPreviousWrapOnlyWhenRepeatingAllTracks() {
		Playlist playlist = build(Playlist.RepeatMode.ONE_TRACK, "a", "b");
		// A manual next moves 0 to 1 but cannot pass the last track under ONE_TRACK, so the second
		// call returns false and the index stays at 1.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertTrue(playlist.isCurrentIndex(1));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, next wraps 1 to 0 and previous wraps 0 to 1.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
		// Index 2 is out of range for two tracks, so the current index stays at 1.
		playlist.setCurrentIndex(2);
		assertEquals(1, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndSamenessGoesByIdAndOrderByUris() {
		Playlist playlist = build(Playlist.RepeatMode.OFF, "a", "b", "c", "d", "e", "f", "g", "h");
		Playlist copy = build(Playlist.RepeatMode.OFF, "a", "b", "c", "d", "e", "f", "g", "h");
		playlist.setCurrentIndex(3);
		AudioItem current = playlist.getCurrentItem();
		// Shuffle can leave the order unchanged by chance, so it repeats until the order differs
		// from the copy.
		while (playlist.hasSameOrder(copy))
			playlist.shuffle();
		// The item current before shuffling is still current, as the same object.
		assertTrue(current == playlist.getCurrentItem());
		// Sameness goes by id, which both playlists share as "id"; matches fails because the URI
		// order now differs.
		assertTrue(playlist.isSameAs(copy));
		assertFalse(playlist.matches(copy));
		// indexOf finds the copy's "d" item at wherever "d" sits after the shuffle.
		assertEquals(playlist.indexOfUri("d"), playlist.indexOf(copy.getItem(3)));
		assertEquals(-1, playlist.indexOf(AudioItem.empty()));
	}

	@Test
	public void aScreensListWithARemoteTrackIsExpandable() {
		Application app = RuntimeEnvironment.getApplication();
		// True because the screen's arrays include a remote track; the second call passes titles
		// as the types, and none of them is a known type.
		assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1590381892_1aa4b7de7f_track_types, R.array.Audioplayer_1590381892_1aa4b7de7f_track_files));
		// Titles are no track types, so no row counts.
		assertFalse(Playlist.isExpandable(app, R.array.Audioplayer_1590381892_1aa4b7de7f_track_titles, R.array.Audioplayer_1590381892_1aa4b7de7f_track_files));
	}

	@Test
	public void anItemIsAnAssetARemoteFileOrALiveStreamAndSurvivesAParcel() {
		String[] files = { "a.wav", "http://h/b.mp3", "http://h/stream" };
		Playlist playlist = new Playlist.PlaylistExpander("id", null).addTracks(files, files, files, new String[] { "file", "file", "live" }).build();
		// Per item: asset, downloadable, shareable URL, live. The asset is only an asset; the
		// remote file is downloadable and shareable; the stream is shareable and live.
		boolean[][] kinds = new boolean[3][];
		for (int i = 0; i < 3; i++) {
			AudioItem item = playlist.getItem(i);
			kinds[i] = new boolean[] { item.isAsset(), item.isDownloadable(), item.hasShareableUrl(), item.type.isLiveStream() };
		}
		assertEquals(Arrays.deepToString(new boolean[][] { { true, false, false, false }, { false, true, true, false }, { false, false, true, true } }), Arrays.deepToString(kinds));

		AudioItem item = playlist.getItem(2);
		item.artist = "artist";
		Parcel parcel = Parcel.obtain();
		item.writeToParcel(parcel, 0);
		// Rewinds the parcel before reading, since writing leaves the position at the end.
		parcel.setDataPosition(0);
		AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);
		assertTrue(AudioItem.areSame(item, back));
		// An artist set after the build survives the round trip.
		assertEquals("artist", back.artist);
		assertTrue(AudioItem.areSame(null, null));
		assertFalse(AudioItem.areSame(item, null));
	}
}
