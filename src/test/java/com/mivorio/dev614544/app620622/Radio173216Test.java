/*
 * Robolectric tests of the track-info dialog on the Radio173216 screen, plus static helpers that
 * the other screen tests call. A test first registers tags for a URL with tag. Then open starts
 * the screen by tapping its Dashboard tile and builds it from the fired intent, and trackInfo
 * long-presses a row, picks "Track info" and returns the newest dialog, which text reads field by
 * field. Each helper calls harness.run after acting, so the work it started is done before
 * anything is asserted.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class Radio173216Test {
	/**
	 * One server for the whole class: it is started before the first test and stopped after the
	 * last.
	 */
	@ClassRule
	public static StationRule station = new StationRule();

	private Harness harness;

	@Before
	public void setUp() {
		harness = new Harness();
	}

	/** Opens a screen as the Dashboard does, by tapping its tile, and lets its services run. */
	static <T extends Activity> ActivityController<T> open(Harness harness, Class<T> screen) {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		// Measuring and laying out at a large height makes the grid bind a view for every tile, so
		// findViewByPosition gives a view for each index instead of null.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 20000);
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			View tile = grid.getLayoutManager().findViewByPosition(i);
			// The tile title is "Radio " plus the class name after its first five letters:
			// Radio173216 gives "Radio 173216".
			if (((TextView) tile.findViewById(R.id.row_title)).getText().toString()
					.equals("Radio " + screen.getSimpleName().substring(5))) {
				tile.performClick();
			}
		}
		// This is the intent the tile click tried to start; the assertion on its target class
		// shows that the Dashboard routes this tile to the requested screen.
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building from that intent hands the screen the same extras the Dashboard put in.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		harness.run();
		return controller;
	}

	/** "Track info" from a row's context menu; the dialog it ends in. */
	static Dialog trackInfo(Harness harness, Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
		// findItem looks the item up by id, so this works only when the row's "Track info" item
		// uses the row position as its id; the assertion checks that.
		assertEquals("Track info", menu.findItem(position).getTitle().toString());
		screen.onContextItemSelected(menu.findItem(position));
		harness.run();
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		// A hidden field reads as null, so tests can assert that the dialog left it out.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** A tag the tag reader finds in the file at that URL. */
	static void tag(String url, int key, String value) {
		// The retriever shadow finds the tag only for a data source equal to this one: the URL
		// with an empty header map.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()), key, value);
	}

	@Test
	public void aFileWithoutATitleTagShowsItsRowTitleWithTheTagsItHas() {
		String file = station.server.url("/tagged.mp3");
		tag(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, StationServer.TAG_ARTIST);
		tag(file, MediaMetadataRetriever.METADATA_KEY_YEAR, StationServer.TAG_YEAR);
		Dialog dialog = trackInfo(harness, open(harness, Radio173216.class).get(), 2);
		// With no title tag, the dialog falls back to the row title.
		assertEquals("Tagged tune", text(dialog, R.id.title_text));
		assertEquals(StationServer.TAG_ARTIST, text(dialog, R.id.artist_text));
		// The file has no album tag, so the album field is hidden and text returns null.
		assertEquals(null, text(dialog, R.id.album_text));
		assertEquals(StationServer.TAG_YEAR, text(dialog, R.id.year_text));
	}
}
