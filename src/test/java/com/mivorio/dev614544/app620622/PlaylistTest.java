/*
 * Checks Playlist without any screen. It covers expanding playlist-file entries fetched from the
 * test station into their streams, failed fetches, expandability read from resource arrays, and
 * identity checks. It also covers an owner class carried across expansion and across a save and
 * load, and how the current index moves under the repeat and shuffle modes. Most tests build their
 * playlists through the expand helper, which pairs its entries into files and types.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	@ClassRule
	public static StationRule station = new StationRule();

	/**
	 * Splits alternating file and type strings into two arrays; an odd count drops the last entry,
	 * so the six entries of the first test give three files.
	 */
	private Playlist expand(String... entries) {
		String[] files = new String[entries.length / 2];
		String[] types = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			files[i] = entries[2 * i];
			types[i] = entries[2 * i + 1];
		}
		// The same array goes in as the first three arguments, so a plain stream keeps its URL as
		// its title, which the first test checks on the third item; a failed expansion makes
		// build() return null.
		return new Playlist.PlaylistExpander("id", "name").expand(files, files, files, types).build();
	}

	@Test
	public void expandsPlsAndM3uIntoTheirStreams() {
		Playlist playlist = expand(station.server.url("/jazz.pls"), "playlist", station.server.url("/rock.m3u"), "playlist",
				station.server.url("/news"), "stream");
		assertEquals(3, playlist.size());
		assertEquals(station.server.url("/jazz"), playlist.getItem(0).uri);
		assertEquals("Stand-in jazz", playlist.getItem(0).title);
		assertEquals(station.server.url("/rock"), playlist.getItem(1).uri);
		assertEquals("Stand-in rock", playlist.getItem(1).title);
		assertTrue(playlist.getItem(1).type.isLiveStream());
		assertEquals(station.server.url("/news"), playlist.getItem(2).title);
	}

	@Test
	public void aPlaylistThatCannotBeFetchedFailsTheExpansion() {
		// A missing path on the running server and an address where nothing listens both null the
		// whole result rather than shortening the list.
		assertNull(expand(station.server.url("/nowhere.pls"), "playlist"));
		assertNull(expand("http://localhost:1/jazz.pls", "playlist"));
	}

	@Test
	public void expandabilityFollowsTheTrackTypes() {
		assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Radio173191_track_types,
				R.array.Radio173191_track_files));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Radio173192_track_types,
				R.array.Radio173192_track_files));
	}

	@Test
	public void samePlaylistMeansSameIdAndNeverNull() {
		// Both playlists get the id "id" from the helper, so they count as the same playlist
		// although their items differ, while isEqualTo still tells them apart.
		Playlist a = expand(station.server.url("/news"), "stream");
		Playlist b = expand(station.server.url("/talk"), "stream");
		assertTrue(a.isSamePlaylist(b));
		assertFalse(a.isSamePlaylist(null));
		assertFalse(a.isEqualTo(b));
		assertTrue(a.isEqualTo(a));
	}

	@Test
	public void aPlaylistThatReplacesAnotherKeepsItsOwner() throws Exception {
		// An expander with an owner class is built first under this path; later playlists under
		// the same path must pick that owner up, whether expanded or loaded from a file saved with
		// its owner cleared.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		template.path = "Owned/playlist";
		template.ownerClassName = Radio173193.class.getName();
		template.build();
		String[] files = {station.server.url("/news")};
		Playlist expanded = new Playlist.PlaylistExpander("Owned/playlist", "name").expand(files, files, files, files).build();
		assertEquals(Radio173193.class.getName(), expanded.ownerClassName);

		Playlist unowned = new Playlist.PlaylistExpander("Owned/playlist", "name").build();
		unowned.ownerClassName = null;
		new Playlist.PlaylistLoader(unowned).save(RuntimeEnvironment.getApplication(), "owned.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(RuntimeEnvironment.getApplication(), "owned.json");
		assertEquals(Radio173193.class.getName(), loader.toPlaylist(RuntimeEnvironment.getApplication()).ownerClassName);
		assertNull(expand(station.server.url("/news"), "stream").ownerClassName);
	}

	@Test
	public void advanceFollowsRepeatAndShuffle() {
		Playlist playlist = expand(station.server.url("/news"), "stream", station.server.url("/talk"), "stream");
		// With two items: from index 1, an automatic advance stops at the end while repeat is off,
		// a manual one wraps to 0, one-track repeat stays on 0, shuffle can only move to 1, and
		// previous() returns to 0.
		playlist.setCurrentIndex(1);
		assertFalse(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		assertTrue(playlist.advance(Playlist.AdvanceMode.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}
}
