/*
 * Tests two failure paths on Radio173225. The first writes a playlist file with one stream and one
 * asset that cannot be opened, opens the screen from its Dashboard tile so it loads that list, and
 * asks for track info on the asset. The second makes the current player report an error and checks
 * that playback stops and the title keeps the error text.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Radio173225Test {
	@ClassRule
	public static StationRule station = new StationRule();

	/** Only this screen answers an asset it cannot open with an error toast, and shows no info dialog. */
	@Test
	public void trackInfoOnAnAssetThatCannotBeOpenedShowsAnErrorToast() throws Exception {
		Harness harness = new Harness();
		Playlist saved = new Playlist(Arrays.asList(
				new AudioItem(station.server.url("/talk"), "Talk", "", AudioItem.Type.STREAM),
				new AudioItem("missing.mp3", "Missing", "", AudioItem.Type.ASSET)));
		saved.id = "Radio173225/radio_playlist_620622_614544_173225";
		// Saved before the screen is built so that the screen shows this list; row 1 below is the
		// asset named Missing.
		new Playlist.PlaylistLoader(saved).save(harness.app, "Radio173225_playlist.json");

		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 20000);
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			View tile = grid.getLayoutManager().findViewByPosition(i);
			if (((TextView) tile.findViewById(R.id.row_title)).getText().toString().equals("Radio 173225")) {
				tile.performClick();
			}
		}
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		Radio173225 radio = Robolectric.buildActivity(Radio173225.class, intent).setup().get();
		harness.run();

		RecyclerView list = radio.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		View row = list.getLayoutManager().findViewByPosition(1);
		assertEquals("Missing", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		row.createContextMenu(menu);
		// Here the item is taken by index, as the first item in the menu.
		assertEquals("Track info", menu.getItem(0).getTitle().toString());
		radio.onContextItemSelected(menu.getItem(0));
		harness.run();
		assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
		// The latest dialog is still a progress dialog, which shows that no info dialog was opened
		// after the failure.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/** A stream that fails while it plays: the screen keeps the error message as its title. */
	@Test
	public void aPlaybackErrorStaysInTheTitle() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Every MediaPlayer made from here on adds its shadow to players, so the last entry is the
		// player the screen started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Harness harness = new Harness();
		Radio173225 radio = Radio173192Test.open(harness, Radio173225.class).get();
		// Read before the error fires, while this item is still current.
		String uri = harness.audioService.getCurrentItem().uri;
		// Fires the error as the player would; with what 1 and extra -1004, the expected title is
		// "Unable to play <uri> (error 1, -1004)".
		players.get(players.size() - 1).invokeErrorListener(1, -1004);
		harness.run();
		assertTrue(harness.audioService.isStopped());
		assertEquals("Unable to play " + uri + " (error 1, -1004)",
				((TextView) radio.findViewById(R.id.track_title)).getText().toString());
	}
}
