package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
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
public class Radio173200Test {
	@ClassRule
	public static StationRule station = new StationRule();

	/**
	 * The screen's third row is a remote file, not a live stream: "Track info" reads the file's
	 * tags, and the dialog shows the row's title with no station figures.
	 */
	@Test
	public void trackInfoOfTheFileRowShowsItsTitleWithoutStationFigures() {
		Harness harness = new Harness();
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 20000);
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			View tile = grid.getLayoutManager().findViewByPosition(i);
			if (((TextView) tile.findViewById(R.id.row_title)).getText().toString().equals("Radio 173200")) {
				tile.performClick();
			}
		}
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		Radio173200 radio = Robolectric.buildActivity(Radio173200.class, intent).setup().get();
		harness.run();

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
		assertTrue(dialog.isShowing());
		assertEquals("Tagged tune", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}
}
