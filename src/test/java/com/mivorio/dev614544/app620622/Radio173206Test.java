/*
 * Tests the paths of Radio173206. The file row's track info is filled from registered tags, the
 * elapsed time blinks only while paused, and showing the progress dialog without an item ends in a
 * toast. Each test opens the screen from the Dashboard through its own open(), which uses the
 * harness created before each test.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import station.StationServer;

/** The paths only Radio173206 has: its own lookup callbacks for a file's tags and for a missing item. */
@RunWith(RobolectricTestRunner.class)
public class Radio173206Test {
	@ClassRule
	public static StationRule station = new StationRule();

	private Harness harness;

	@Before
	public void setUp() {
		harness = new Harness();
	}

	private Radio173206 open() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		grid.measure(0, 0);
		// The grid must be measured and laid out before it has child rows to match against the
		// title.
		grid.layout(0, 0, 1000, 2000);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			if (((TextView) row.findViewById(R.id.row_title)).getText().toString().equals("Radio 173206")) {
				row.performClick();
			}
		}
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		Radio173206 radio = Robolectric.buildActivity(Radio173206.class, intent).setup().get();
		harness.run();
		return radio;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoOfAFileRowShowsItsTags() {
		// Only artist and album are registered, so the title field is expected to show only the
		// row title, "Tagged tune".
		DataSource source = DataSource.toDataSource(station.server.url("/tagged.mp3"), new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, StationServer.TAG_ARTIST);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, StationServer.TAG_ALBUM);
		Radio173206 radio = open();
		RecyclerView list = radio.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		list.getLayoutManager().findViewByPosition(2).createContextMenu(menu);
		MenuItem info = menu.findItem(2);
		assertEquals("Track info", info.getTitle().toString());
		radio.onContextItemSelected(info);
		harness.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Tagged tune", text(dialog, R.id.title_text));
		assertEquals(StationServer.TAG_ARTIST, text(dialog, R.id.artist_text));
		assertEquals(StationServer.TAG_ALBUM, text(dialog, R.id.album_text));
	}

	/** The visibilities of a view now and after each of two half seconds. */
	private static List<Integer> visibilities(View view) {
		List<Integer> seen = new ArrayList<Integer>();
		// Three samples, at 0, 500 and 1000 ms of main looper time.
		for (int i = 0; i < 3; i++) {
			seen.add(view.getVisibility());
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		}
		return seen;
	}

	@Test
	public void theElapsedTimeBlinksWhilePausedAndStaysWhilePlaying() {
		Radio173206 radio = open();
		View elapsed = radio.findViewById(R.id.time_current);
		assertTrue(harness.audioService.isPlaying());
		// While playing, the elapsed time stays visible in all three samples.
		assertEquals(Arrays.asList(View.VISIBLE, View.VISIBLE, View.VISIBLE), visibilities(elapsed));

		radio.findViewById(R.id.pause).performClick();
		harness.run();
		assertTrue(harness.audioService.isPaused());
		List<Integer> paused = visibilities(elapsed);
		// While paused, each sample must differ from the one before, so the view toggles every
		// half second.
		assertTrue(paused.toString(), !paused.get(0).equals(paused.get(1)) && !paused.get(1).equals(paused.get(2)));
	}

	@Test
	public void theProgressDialogWithoutAnItemEndsInAToast() {
		Radio173206 radio = open();
		radio.showDialog(3);
		// Idling the main looper runs the work the dialog posts, which ends in the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
