/*
 * Drives the Radio173191 screen end to end in Robolectric. Each test opens it from the Dashboard,
 * as a user would, and runs the app's services through a fresh Harness. The tests then check the
 * list, the audio service, the dialogs, the menus and the saved state. The StationRule server
 * feeds the playlists, status pages and song titles, and some tests change its song title before
 * they act.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Radio173191Test {
	@ClassRule
	public static StationRule station = new StationRule();

	/**
	 * Replaced before every test, so the audio service state and the queued work of one test never
	 * reach the next.
	 */
	private Harness harness;

	@Before
	public void setUp() {
		harness = new Harness();
	}

	/** Opens the screen as the Dashboard does, by tapping its row, and lets its services run. */
	private ActivityController<Radio173191> open() {
		Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
		RecyclerView grid = dashboard.findViewById(R.id.recycler);
		// The grid creates no child rows until it is measured and laid out; only the rows inside
		// the 1000 by 2000 box can be found and clicked.
		grid.measure(0, 0);
		grid.layout(0, 0, 1000, 2000);
		for (int i = 0; i < grid.getChildCount(); i++) {
			View row = grid.getChildAt(i);
			if (((TextView) row.findViewById(R.id.row_title)).getText().toString().equals("Radio 173191")) {
				row.performClick();
			}
		}
		// The shadow records the intent instead of launching anything, so the screen is built from
		// that intent to receive the same extras the Dashboard sent.
		Intent intent = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(Radio173191.class.getName(), intent.getComponent().getClassName());
		ActivityController<Radio173191> controller = Robolectric.buildActivity(Radio173191.class, intent).setup();
		// Runs the work the screen started, such as expanding its playlists and starting playback,
		// before any test looks at the result.
		harness.run();
		return controller;
	}

	/**
	 * Reads titles from the adapter, not from views, so rows that lie outside the laid-out area
	 * are counted too.
	 */
	private static String[] titles(Radio173191 radio) {
		RecyclerView list = radio.findViewById(R.id.recycler);
		AudioListAdapter adapter = (AudioListAdapter) list.getAdapter();
		String[] titles = new String[adapter.getItemCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = adapter.getItem(i).title;
		}
		return titles;
	}

	@Test
	public void opensFromTheDashboardWithTheExpandedStationsAndPlaysTheFirst() {
		Radio173191 radio = open().get();
		String[] titles = titles(radio);
		assertEquals(3, titles.length);
		assertEquals("Stand-in jazz", titles[0]);
		assertEquals("Stand-in rock", titles[1]);
		assertEquals("News", titles[2]);
		// The first two rows come from the expanded playlist files and the third is a plain
		// stream; the list must also be saved, and the service must play the first row.
		assertEquals(PlaylistStatus.SAVED, Radio173191_PlaylistManager.getStatus(radio));
		assertTrue(harness.audioService.isPlaying());
		assertEquals(station.server.url("/jazz"), harness.audioService.getCurrentItem().uri);
		assertEquals("Stand-in jazz", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());
		assertEquals(AudioManager.STREAM_MUSIC, radio.getVolumeControlStream());
		// The foreground notification's content intent must lead back to this screen.
		Intent reopen = shadowOf(shadowOf(harness.audioService).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(Radio173191.class.getName(), reopen.getComponent().getClassName());
	}

	private static View row(Radio173191 radio, int position) {
		RecyclerView list = radio.findViewById(R.id.recycler);
		// findViewByPosition only returns views that have been laid out, so the list is laid out
		// again before each lookup.
		list.measure(0, 0);
		list.layout(0, 0, 1000, 2000);
		return list.getLayoutManager().findViewByPosition(position);
	}

	private static void click(Radio173191 radio, int id) {
		// Calls the activity's onClick directly instead of performClick, so the handler runs
		// whatever listener the view holds.
		View view = radio.findViewById(id);
		radio.onClick(view);
	}

	@Test
	public void aTappedRowPlaysAndTheControlsDriveTheService() {
		Radio173191 radio = open().get();
		// The third row is the last one, so the later next press wraps to the first row, and the
		// title then reads the jazz entry.
		row(radio, 2).performClick();
		harness.run();
		assertEquals("News", harness.audioService.getCurrentItem().title);
		assertTrue(row(radio, 2).isActivated());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());

		radio.findViewById(R.id.pause).performClick();
		harness.run();
		assertTrue(harness.audioService.isPaused());
		assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
		View elapsed = radio.findViewById(R.id.time_current);
		int shown = elapsed.getVisibility();
		// Half a second on the main looper is enough for the paused elapsed time to change its
		// visibility at least once.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertTrue("the elapsed time blinks while paused", elapsed.getVisibility() != shown);

		click(radio, R.id.next);
		harness.run();
		assertTrue(harness.audioService.isPlaying());
		assertEquals("Stand-in jazz", ((TextView) radio.findViewById(R.id.track_title)).getText().toString());

		radio.findViewById(R.id.stop).performClick();
		harness.run();
		assertTrue(harness.audioService.isStopped());
		// Stopping resets the elapsed time shown to zero.
		assertEquals("0:00", ((TextView) radio.findViewById(R.id.time_current)).getText().toString());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAndTheIndicators() {
		Radio173191 radio = open().get();
		// The menu changes the mode in the service, and the repeat choice is also stored in the
		// shared preferences named below.
		radio.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audioService.getShuffleMode());
		assertTrue(radio.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all)));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audioService.getPlaylist().repeatMode);
		assertEquals("ALL_TRACKS", radio.getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", 0)
				.getString("REPEAT_MODE", null));

		// Starting from ALL_TRACKS, one tap on the repeat indicator turns repeat off, and one tap
		// on the shuffle indicator turns shuffle off; each tap shows a toast.
		click(radio, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, harness.audioService.getPlaylist().repeatMode);
		click(radio, R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshShowsItsProgressUntilTheNewListArrives() {
		Radio173191 radio = open().get();
		Menu menu = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		assertNotNull(refresh);
		// Changing the song title gives the refresh something new to fetch, and the refresh item's
		// action view stays expanded until the harness has run the refresh.
		station.server.songTitle = "Refreshed";
		assertTrue(radio.onOptionsItemSelected(refresh));
		assertTrue(refresh.isActionViewExpanded());
		harness.run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(3, titles(radio).length);
		assertEquals(PlaylistStatus.SAVED, Radio173191_PlaylistManager.getStatus(radio));
	}

	@Test
	public void trackInfoShowsTheStationFiguresAndSurvivesARotation() {
		// A title with a dash and a comma checks that the dialog keeps the whole song text.
		station.server.songTitle = "Artist - Song, live";
		ActivityController<Radio173191> controller = open();
		Radio173191 radio = controller.get();
		ContextMenuBuilder menu = new ContextMenuBuilder(radio);
		row(radio, 0).createContextMenu(menu);
		MenuItem info = menu.findItem(0);
		assertEquals("Track info", info.getTitle().toString());
		radio.onContextItemSelected(info);
		harness.run();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String figures = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(figures, figures.startsWith("Stream is online"));
		// These figures come from the station's status page; the title line starts with the row
		// title and ends with the current song.
		assertTrue(figures, figures.contains("Max listeners: 32"));
		assertTrue(figures, figures.endsWith("Bitrate: 128 kbps"));
		String title = ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
		assertTrue(title, title.startsWith("Stand-in jazz") && title.endsWith("Artist - Song, live"));

		// After recreating the activity the dialog is shown again with the same figures, so its
		// text must survive the configuration change.
		controller.recreate();
		harness.run();
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals(figures, ((TextView) restored.findViewById(R.id.shoutcast_text)).getText().toString());
	}

	@Test
	public void shareAndGoToCurrentTrack() {
		Radio173191 radio = open().get();
		assertTrue(radio.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
		Intent share = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is the current row's title followed by its URL.
		assertEquals("Listening to Stand-in jazz " + station.server.url("/jazz"), share.getStringExtra(Intent.EXTRA_TEXT));

		assertTrue(radio.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRestartReloadsTheSavedPlaylistAndKeepsTheListPosition() {
		ActivityController<Radio173191> controller = open();
		// Pausing and stopping stores the list position in the activity's own preferences under
		// "listIndex".
		controller.pause().stop();
		harness.run();
		assertEquals(0, controller.get().getPreferences(0).getInt("listIndex", -1));
		final List<String> loaded = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(Radio173191_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		// A filter lacking a category that the intent carries does not match, so the default
		// category is added here.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				loaded.add(intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME"));
			}
		}, filter);
		// The receiver is registered before the restart, so it records the file name of every
		// playlist loaded while the screen comes back.
		controller.restart().start().resume();
		harness.run();
		assertEquals("[Radio173191_playlist.json]", loaded.toString());
		assertEquals(3, titles(controller.get()).length);
		assertTrue(harness.audioService.isPlaying());
	}
}
