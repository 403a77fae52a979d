/*
 * Shared helpers for the station screen tests, with two tests of Radio173192. open() reaches any
 * station screen from its Dashboard tile. trackInfo() picks "Track info" from a row's context
 * menu. taggedFile() names the source whose tags the metadata shadow serves, and text() reads a
 * dialog's text view. The tests check that a file's tags fill the info dialog, and that opening
 * this screen leaves another station's playlist playing.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Radio173192Test {
	@ClassRule
	public static StationRule station = new StationRule();

	/** Opens a station screen as the Dashboard does, by tapping its tile, and lets its services run. */
	static <T extends Activity> ActivityController<T> open(Harness harness, Class<T> type) {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		grid.measure(0, 0);
		// The tall layout box lets the grid lay out many tiles, so the tile searched for is on
		// screen even far down the list.
		grid.layout(0, 0, 1000, 20000);
		// The tile title comes from the class name: Radio173192 becomes "Radio 173192".
		String title = "Radio " + type.getSimpleName().substring("Radio".length());
		for (int i = 0; i < grid.getChildCount(); i++) {
			View tile = grid.getChildAt(i);
			if (((TextView) tile.findViewById(R.id.row_title)).getText().toString().equals(title)) {
				tile.performClick();
			}
		}
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The screen is built from the recorded intent, as the Dashboard would start it, and the
		// harness runs the work it started.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		harness.run();
		return controller;
	}

	/** Picks "Track info" from a row's context menu. */
	static void trackInfo(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
		// The menu item is looked up with the row's position as its id; callers pass 2 for the
		// third row and 0 for the first.
		screen.onContextItemSelected(menu.findItem(position));
	}

	/** The tags the stand-in's tagged file carries, as the tag reader finds them. */
	static DataSource taggedFile() {
		// The metadata shadow answers only for a source equal to this one, so the file URL and the
		// empty header map must match what the app hands the tag reader.
		return DataSource.toDataSource(station.server.url("/tagged.mp3"), new HashMap<String, String>());
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoOfTheFileShowsItsTagsUnderItsOwnTitle() {
		// Metadata has to be registered before the screen opens, because the lookup reads it
		// through the shadow; no description is registered, so its view is expected to be hidden.
		ShadowMediaMetadataRetriever.addMetadata(taggedFile(), MediaMetadataRetriever.METADATA_KEY_TITLE, StationServer.TAG_TITLE);
		ShadowMediaMetadataRetriever.addMetadata(taggedFile(), MediaMetadataRetriever.METADATA_KEY_ARTIST, StationServer.TAG_ARTIST);
		Harness harness = new Harness();
		Radio173192 radio = open(harness, Radio173192.class).get();
		trackInfo(radio, 2);
		harness.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(StationServer.TAG_TITLE, text(dialog, R.id.title_text));
		assertEquals(StationServer.TAG_ARTIST, text(dialog, R.id.artist_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.description_text).getVisibility());
	}

	@Test
	public void openingTheScreenLeavesAnotherStationPlaying() {
		Harness harness = new Harness();
		open(harness, Radio173191.class);
		assertTrue(harness.audioService.isPlaying());
		// The id of the playlist started by Radio173191 must still be in the service after
		// Radio173192 is opened.
		String playing = harness.audioService.getPlaylist().id;

		open(harness, Radio173192.class);
		assertTrue(harness.audioService.isPlaying());
		assertEquals(playing, harness.audioService.getPlaylist().id);
	}
}
