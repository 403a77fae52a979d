/*
 * Each test opens Radio173230 from its Dashboard tile in setUp, then changes one input before
 * running the row-2 lookup through trackInfoOfTheFile. Either the tag read for the file throws, or
 * the row's item is turned into an asset. Both tests then check the latest toast.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/** Radio173230's own track-info failures: toasts where the other screens show the item's fields. */
@RunWith(RobolectricTestRunner.class)
public class Radio173230Test {
	@ClassRule
	public static StationRule station = new StationRule();

	private Harness harness;
	/**
	 * Built in setUp; both tests act on this screen.
	 */
	private Radio173230 radio;

	@Before
	public void setUp() {
		harness = new Harness();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 20000);
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			View tile = grid.getLayoutManager().findViewByPosition(i);
			if (((TextView) tile.findViewById(R.id.row_title)).getText().toString().equals("Radio 173230")) {
				tile.performClick();
			}
		}
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		radio = Robolectric.buildActivity(Radio173230.class, intent).setup().get();
		harness.run();
	}

	/** Long-presses the file row (2, the tagged file) and picks "Track info". */
	private void trackInfoOfTheFile() {
		RecyclerView list = radio.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		list.getLayoutManager().findViewByPosition(2).createContextMenu(menu);
		// Picked by index: on this screen "Track info" is the first context item, as the assertion
		// checks.
		MenuItem info = menu.getItem(0);
		assertEquals("Track info", info.getTitle().toString());
		radio.onContextItemSelected(info);
		harness.run();
	}

	@Test
	public void unreadableTagsShowTheErrorToastInsteadOfTheDialog() {
		// The retriever shadow throws for this URL, so the tag read fails as it would for a file
		// that is not audio.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(station.server.url("/tagged.mp3"),
				new HashMap<String, String>()), new IllegalArgumentException("not audio"));
		trackInfoOfTheFile();
		assertEquals("Error getting track info", ShadowToast.getTextOfLatestToast());
		// The newest dialog has no title field, so no info dialog was shown after the failure.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
	}

	@Test
	public void anAssetThatCannotBeOpenedIsNamedInAToast() {
		AudioItem file = ((AudioListAdapter) ((RecyclerView) radio.findViewById(R.id.recycler)).getAdapter()).getItem(2);
		// The row-2 item is switched to an asset before the lookup, so the lookup tries to open
		// its URL as an asset, and the toast names that uri.
		file.type = AudioItem.Type.ASSET;
		trackInfoOfTheFile();
		assertEquals("Error loading " + file.uri, ShadowToast.getTextOfLatestToast());
	}
}
