/*
 * Runs the playlist manager through the Harness for one screen's playlist file. The first test
 * loads while no file exists, expands the playlist from resources and saves it, loads it back,
 * then loads again with a 1 ms maximum age. The second test cancels an expansion and loads a file
 * that is not JSON. Each broadcast is recorded as its last name part, plus its status when one is
 * sent, and the whole sequence is compared at the end.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	@ClassRule
	public static StationRule station = new StationRule();

	private static final String FILE = "Radio173191_playlist.json";
	private static final String EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.";

	private Harness harness;
	private final List<String> broadcasts = new ArrayList<String>();

	/**
	 * A new Harness per test gives a fresh broadcast manager, so this receiver hears only this
	 * test.
	 */
	@Before
	public void setUp() {
		harness = new Harness();
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(Radio173191_PlaylistManager.getActionPrefix() + "broadcast." + b);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the part after the last dot, for example "PLAYLIST_LOADED", and appends
				// ":STATUS" when a status extra is present.
				String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
				String status = intent.getStringExtra(EXTRA + "STATUS");
				broadcasts.add(status != null ? name + ":" + status : name);
			}
		}, filter);
	}

	private Intent intent(String action) {
		return new Intent(Radio173191_PlaylistManager.getActionPrefix() + "action." + action, null, harness.app,
				Radio173191_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
	}

	/**
	 * Makes a template playlist with only its path the current one, then asks for it to be
	 * expanded from the screen's resource arrays and saved.
	 */
	private Intent expand() {
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(harness.app);
		template.path = "Radio173191/radio_playlist_620622_614544_173191";
		Radio173191_PlaylistManager.setCurrentPlaylist(template.build());
		return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio173191_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio173191_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio173191_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio173191_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private PlaylistStatus status() {
		return Radio173191_PlaylistManager.getStatus(harness.app);
	}

	@Test
	public void loadsExpandsSavesAndReloadsThePlaylistFile() throws Exception {
		harness.app.startService(intent("LOAD"));
		harness.run();
		// No playlist file exists yet, so the load ends NOT_FOUND.
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		harness.app.startService(expand());
		harness.run();
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(harness.app.getFileStreamPath(FILE).exists());
		assertEquals(3, Radio173191_PlaylistManager.getCurrentPlaylist().size());

		// Clears the current playlist so the next load must read the saved file.
		Radio173191_PlaylistManager.setCurrentPlaylist(null);
		harness.app.startService(intent("LOAD"));
		harness.run();
		assertEquals(PlaylistStatus.FRESH, status());
		Playlist loaded = Radio173191_PlaylistManager.getCurrentPlaylist();
		assertEquals(station.server.url("/rock"), loaded.getItem(1).uri);
		assertEquals("Radio173191/radio_playlist_620622_614544_173191", loaded.id);

		// The pause makes the file older than the 1 ms maximum age, so the load is refused as
		// STALE.
		Thread.sleep(5);
		harness.app.startService(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		harness.run();
		assertEquals("[PLAYLIST_NOT_LOADED:NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED, "
				+ "PLAYLIST_NOT_LOADED:STALE]", broadcasts.toString());
	}

	@Test
	public void cancelStopsAnExpansionAndABadFileIsAnError() throws Exception {
		// The Harness delivers both start commands before the worker runs, so the cancel is
		// already in place when the expansion starts.
		harness.app.startService(expand());
		harness.app.startService(intent("CANCEL"));
		harness.run();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

		// A file that is not JSON makes the load end in ERROR_LOADING.
		harness.app.openFileOutput(FILE, Context.MODE_PRIVATE).write("not json".getBytes("UTF-8"));
		harness.app.startService(intent("LOAD"));
		harness.run();
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals("[ERROR:CANCELLED_EXPANDING, PLAYLIST_NOT_LOADED:ERROR_LOADING]", broadcasts.toString());
	}
}
