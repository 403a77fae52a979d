/*
 * Reads the manifest source from disk and, for each Radio activity it declares, stores the number
 * in a field and runs one walk. The walk opens the screen from its Dashboard tile, compares the
 * list to the screen's title arrays, taps row 1, then opens track info on row 0. The field number
 * is the state that array and expectedTitles read, so it must be set before each walk. A failing
 * assertion for one screen stops the loop, and each message starts with the number, so the failing
 * screen can be told apart.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every station screen the manifest declares, opened from the Dashboard as a user would. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
	@ClassRule
	public static StationRule station = new StationRule();

	private Harness harness;
	private String number;

	@Before
	public void setUp() {
		harness = new Harness();
	}

	@Test
	public void everyDeclaredScreenShowsItsStationsPlaysATappedRowAndShowsTrackInfo() throws Exception {
		// The path is relative to the working directory, so the test must run from the module
		// root.
		String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
		// Captures the digits after ".Radio" in each activity element written in exactly this
		// form; for example, android:name=".Radio173216" gives 173216.
		Matcher m = Pattern.compile("<activity android:name=\"\\.Radio(\\d+)\"").matcher(manifest);
		while (m.find()) {
			number = m.group(1);
			showsItsStationsPlaysATappedRowAndShowsTrackInfo();
		}
	}

	private int array(String kind) {
		// Resolves a name such as Radio173216_track_files; a missing array gives id 0, and reading
		// id 0 throws.
		return harness.app.getResources().getIdentifier("Radio" + number + "_track_" + kind, "array", harness.app.getPackageName());
	}

	/** The titles the list shows: a .pls or .m3u entry becomes the stream it names. */
	private String[] expectedTitles() {
		Resources resources = harness.app.getResources();
		String[] files = resources.getStringArray(array("files"));
		String[] titles = resources.getStringArray(array("titles"));
		for (int i = 0; i < files.length; i++) {
			if (files[i].endsWith(".pls") || files[i].endsWith(".m3u")) {
				// For example, ".../jazz.pls" gives the name jazz.pls, and the expected title
				// becomes the fixed prefix followed by jazz, the text before the first dot.
				String name = files[i].substring(files[i].lastIndexOf('/') + 1);
				titles[i] = "Stand-in " + name.substring(0, name.indexOf('.'));
			}
		}
		return titles;
	}

	private static View row(Activity screen, int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		// Laid out again on every call so the row views reflect state changed by clicks in
		// between.
		list.layout(0, 0, 1000, 2000);
		return list.getLayoutManager().findViewByPosition(position);
	}

	private void showsItsStationsPlaysATappedRowAndShowsTrackInfo() throws Exception {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 20000);
		for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
			View tile = grid.getLayoutManager().findViewByPosition(i);
			if (((TextView) tile.findViewById(R.id.row_title)).getText().toString().equals("Radio " + number)) {
				tile.performClick();
			}
		}
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		harness.run();

		RecyclerView list = screen.findViewById(R.id.recycler);
		String[] titles = new String[list.getAdapter().getItemCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = ((TextView) row(screen, i).findViewById(R.id.row_title)).getText().toString();
		}
		assertArrayEquals(number, expectedTitles(), titles);
		// The screen is already playing once it opens, before any tap.
		assertTrue(number, harness.audioService.isPlaying());

		row(screen, 1).performClick();
		harness.run();
		// Tapping row 1 makes that row's item current, and the row is then marked activated.
		assertEquals(number, titles[1], harness.audioService.getCurrentItem().title);
		assertTrue(number, row(screen, 1).isActivated());

		// Set just before the lookup, so the dialog title can contain it only if this lookup
		// reached the server.
		station.server.songTitle = "Song for " + number;
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(screen, 0).createContextMenu(menu);
		MenuItem info = null;
		// Searched by title because the item's position in the menu varies between screens.
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals("Track info")) {
				info = menu.getItem(i);
			}
		}
		screen.onContextItemSelected(info);
		harness.run();
		View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
		String figures = ((TextView) dialog).getText().toString();
		// The bitrate figure the server reports for every station.
		assertTrue(number + figures, figures.contains("Bitrate: 128 kbps"));
		String title = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
		assertTrue(number + title, title.contains("Song for " + number));
	}
}
