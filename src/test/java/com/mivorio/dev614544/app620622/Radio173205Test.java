package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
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

@RunWith(RobolectricTestRunner.class)
public class Radio173205Test {
	@ClassRule
	public static StationRule station = new StationRule();

	private final Harness harness = new Harness();

	/** Long-presses the first row, a live stream, and picks "Track info". */
	private Dialog trackInfo(Radio173205 radio) {
		RecyclerView list = radio.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		list.getLayoutManager().findViewByPosition(0).createContextMenu(menu);
		radio.onContextItemSelected(menu.findItem(0));
		harness.run();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * A station whose status page could not be reached is remembered: asking again shows the
	 * dialog without figures at once, even with the station back.
	 */
	@Test
	public void aFailedStatusLookupIsNotRepeated() throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 20000);
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			View tile = grid.getLayoutManager().findViewByPosition(i);
			if (((TextView) tile.findViewById(R.id.row_title)).getText().toString().equals("Radio 173205")) {
				tile.performClick();
			}
		}
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		Radio173205 radio = Robolectric.buildActivity(Radio173205.class, intent).setup().get();
		harness.run();

		station.server.stop();
		Dialog failed = trackInfo(radio);
		assertTrue(failed.isShowing());
		assertEquals("Stand-in talk", ((TextView) failed.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, failed.findViewById(R.id.shoutcast_text).getVisibility());

		station.server.start();
		trackInfo(radio);
		// Robolectric prepares a managed dialog only when it creates it, so the fields are read.
		assertEquals("Stand-in talk", radio.trackInfoTitle);
		assertEquals("", radio.trackInfoShoutcast);
	}
}
