/*
 * Drives AudioService through its play, pause, next, previous and stop commands by starting
 * intents through the Harness, which delivers them and runs any work they queue. The first test
 * records the state and now-playing broadcasts and checks their full order, along with the
 * notification's tap target. The second test starts play for a playlist that has not been loaded
 * yet, and checks that playing begins once the playlist is handed to the service.
 */
package com.mivorio.dev614544.app620622;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	@Test
	public void playsPausesSkipsAndStopsWithBroadcastsAndANotificationThatOpensTheScreen() {
		Harness harness = new Harness();
		final List<String> states = new ArrayList<String>();
		final List<String> texts = new ArrayList<String>();
		// Both broadcasts carry the default category, which a filter must contain to match.
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
					states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
				} else {
					texts.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
				}
			}
		}, filter);
		// The notification's content intent is later checked to open this same screen class.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(harness.app);
		expander.path = "Radio173192/radio_playlist_620622_614544_173192";
		expander.ownerClassName = "com.mivorio.dev614544.app620622.Radio173192";
		AudioService service = harness.audioService;
		service.setPlaylist(expander.fromResources(harness.app, R.array.Radio173192_track_files,
				R.array.Radio173192_track_titles, R.array.Radio173192_track_descriptions, R.array.Radio173192_track_types).build());

		// Plays track 1, "News"; every later send passes -1 and so carries no track index.
		send(harness, service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals("News", service.getNowPlayingText());
		assertTrue(service.getPosition() >= 0);
		send(harness, service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(harness, service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		send(harness, service.getNextAction(), -1);
		assertEquals("Tagged tune", service.getNowPlayingText());
		send(harness, service.getPreviousAction(), -1);
		assertEquals("News", service.getCurrentItem().title);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.mivorio.dev614544.app620622.Radio173192", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		send(harness, service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getPosition());
		// Each start of a track passes through Preparing before Playing; pause and resume go
		// straight between Paused and Playing.
		assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Preparing, Playing, Stopped]",
				states.toString());
		// Text is broadcast only when the track changes, so the pause and resume add nothing.
		assertEquals("[News, Tagged tune, News]", texts.toString());
	}

	@Test
	public void aPlayRequestWithoutATrackStartsTheFirstOnceItsPlaylistIsLoaded() {
		Harness harness = new Harness();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(harness.app);
		expander.path = "Radio173192/radio_playlist_620622_614544_173192";
		Playlist loaded = expander.fromResources(harness.app, R.array.Radio173192_track_files,
				R.array.Radio173192_track_titles, R.array.Radio173192_track_descriptions, R.array.Radio173192_track_types).build();
		AudioService service = harness.audioService;
		harness.app.startService(new Intent(service.getPlayAction(), null, harness.app, AudioService.class)
				.putExtra(AudioService.EXTRA_PLAYLIST_ID, loaded.id));
		// The playlist id is not known to the service yet, so this run leaves it not playing.
		harness.run();

		// Handing over the loaded playlist lets the waiting request start the first track, "Rock".
		AudioService.onPlaylistLoaded(loaded);
		harness.run();
		assertTrue(service.isPlaying());
		assertEquals("Rock", service.getNowPlayingText());
	}

	private static void send(Harness harness, String action, int index) {
		Intent intent = new Intent(action, null, harness.app, AudioService.class);
		// An index of -1 leaves the extra out, so the service keeps its current track.
		if (index != -1) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		}
		harness.app.startService(intent);
		harness.run();
	}
}
