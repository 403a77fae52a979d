/*
 * Shows a radio track list and drives playback through a bound AudioService, downloads through
 * AudioCacheService, and playlist loading, expanding and saving through
 * Radio173212_PlaylistManager. onCreate either builds the playlist straight from resource arrays
 * or asks the manager for it; the manager answers with local broadcasts that put the list into the
 * adapter and the service. onStart binds the audio service and registers the broadcast receivers;
 * onStop saves, unbinds and unregisters them. The playlist, audioService and cacheService fields
 * are shared by clicks, menus, receivers and the background CacheSyncTask. Sound-setting requests
 * keep their type and track in pending fields across the permission dialogs and the system
 * settings screen.
 */
package com.mivorio.dev614544.app620622;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio173212 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean debug = true;
	/**
	 * Name of the private preferences file that holds the shuffle and repeat modes, stored as enum
	 * names under the two keys below.
	 */
	public static final String KEY_PREFERENCES = "com.mivorio.dev614544.app620622.AudioActivity";
	public static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	public static final String KEY_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Set to true when the activity hands over a non-configuration instance, and set back to false
	 * in every onPause.
	 */
	private boolean retainedInstance;

	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	/**
	 * serviceBound turns true only in onServiceConnected; serviceStarting marks a bind request
	 * still in flight, so onStart does not bind twice and onStop still unbinds a bind that has not
	 * connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataTask2 pendingCacheJob;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop; its loop checks isCancelled so it stops early.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * These three flags are saved and restored with the instance state: playlistExpandable says
	 * whether the track arrays need expanding, refreshNeeded keeps the refresh menu item, and
	 * refreshSpinning asks for the refresh animation to start once that item exists.
	 */
	private boolean playlistExpandable;
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private Playlist playlist;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;

	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1 for none; whichever of
	 * onServiceConnected or updatePlaylistView first has both a playlist and a service uses it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayOnStart;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
	 * permission dialogs and the settings screen; -1 in either means no request is waiting.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Stays -1 until onCreate fills it from AppInfo.getAccentColor.
	 */
	int accentColor = -1;

	protected RecyclerView trackList;
	protected LinearLayoutManager trackLayoutManager;

	/**
	 * One Toast is reused, so quick repeated mode changes replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;
	private boolean blinkVisible = false;
	/**
	 * Static, so every instance of this activity shares one helper for isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Created while the activity is constructed, so its posts run on that thread's looper; lookup
	 * results use it to reach the dialog methods.
	 */
	private final Handler mainHandler = new Handler();

	private int displayRotation = -1;

	private int toolbarColor;
	/**
	 * Starting colour values; applyThemeColors overwrites both from the theme or from the toolbar
	 * swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Last text passed to setTrackTitle; it is saved with the instance state and compared with the
	 * no_track string to decide whether a stop should clear the title.
	 */
	private String statusText;

	/**
	 * URI of the last track-info lookup that gave no result; isNewUrl uses it to skip a second
	 * fetch of the same stream. Saved under the LastBad7Html key.
	 */
	volatile String lastFailedUrl;

	/**
	 * pendingTask is the running lookup, pendingItem the track it is for, and showingTrackInfo
	 * tells whether dialog 2 is open so it can be shown again after recreation.
	 */
	TrackInfoTask pendingTask;
	AudioItem pendingItem;
	boolean showingTrackInfo;

	/**
	 * Text shown in the track info dialog; all of it is saved in onSaveInstanceState so a
	 * recreated activity can refill the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Flips the current-time text between visible and invisible on each tick, so the time blinks
	 * while paused; state handlers stop it and force the view visible again.
	 */
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily and is null before the first lookup, so a tick may
			// find nothing to blink.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and time text, then posts itself again after
	 * 1000 ms while the service is still playing; the chain ends by itself once playback stops. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int cur = audioService.getPosition();
					if (cur != -1) {
						seekBar.setProgress(cur);
						setCurrentTimeText(TimeFormatter.format(cur));
					}
					else {
						seekBar.setProgress(cur);
						setCurrentTimeText("0:00");
					}
					// Reposts on the seek bar; the branch below reposts on the time view when
					// there is no seek bar.
					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					int cur = audioService.getPosition();
					if (cur != -1) {
						setCurrentTimeText(TimeFormatter.format(cur));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Private preferences shared by the shuffle and repeat setters and getShuffleMode.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(KEY_PREFERENCES, MODE_PRIVATE);
	}

	/**
	 * True only when the service is bound and its playlist is the same list as this screen's; UI
	 * updates are gated on this so playback of another list does not change this screen.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service comes through the binder's serviceRef reference, and the code below
			// checks it for null before use.
			ServiceBinder typedBinder = (ServiceBinder)binder;
			audioService = (AudioService)typedBinder.serviceRef.get();
			serviceBound = true;

			// Updates title, time and buttons first, then resumes the blink if the service is
			// already paused on this list.
			refreshPlaybackUi();
			if (audioService != null && isPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
					blinkRunner.start();
				}
			}

			// Make the service play the same list we have loaded now.
			if (playlist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();
				// The service has no list yet, so it takes this screen's list without starting
				// playback.
				if (currentList == null || currentList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else {
					// The service already plays this list, so the activity adopts the service's
					// instance so the current index and player state match; a different list in
					// the service is left alone.
					if (playlist.isSamePlaylist(currentList)) {
						playlist = currentList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
						if (adapter != null) adapter.setPlaylist(currentList);
					}
				}

				// && binds tighter than ||: the track plays if the service is stopped, or paused
				// on a different list. Example: paused on this same list, nothing plays. Either
				// way the request is used up.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps pointing at the last service object.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds the service through serviceRef. The cache file is switched
			// before this activity's cache data is merged into it.
			ServiceBinder typedBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)typedBinder.serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio173212_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Drops the waiting cache job along with the connection.
			cacheBound = false;
			pendingCacheJob = null;
		}
	};

	/**
	 * Builds the long-press menu: the group id carries the action and the item id carries the
	 * track index. Menu.FIRST is 1, so track info is group 6, ringtone 1, notification 2, alarm 3
	 * and share 4, matching the cases in onContextItemSelected.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// An unknown index or missing playlist leaves the menu empty.
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(Menu.FIRST + 5, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both the feature flag and a device with a phone type.
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(Menu.FIRST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(Menu.FIRST + 1, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(Menu.FIRST + 2, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(Menu.FIRST + 3, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the track index from the item id and dispatches on the group id; an item id of -1 goes
	 * to the superclass unhandled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 15:
			case 14: {
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop only act when the chosen row is the current track of the list the
			// service is playing.
			case 16: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			// Resets the saved position: the service rewinds when the row is its current track,
			// and the cache service's stored progress for that URI goes to 0; the list redraws if
			// either changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean selected = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));

					if (selected) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
					}

					if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(index), 0);
						selected = true;
					}

					if (selected) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Download-then-play: a PLAY intent for AudioService, carrying the track, player type,
			// playlist id, manager prefix, title and a pending reload of the saved playlist, is
			// wrapped in a PendingIntent and given to the cache download, so playback starts when
			// the file is ready. Live streams and non-downloadable items are skipped.
			case 11: {
				if (playlist != null) {
					AudioItem cur = playlist.getItem(index);
					if (cur != null && cur.isDownloadable() && !cur.type.isLiveStream()) {
						// PendingIntents differing only in extras count as the same, so each one
						// gets its own request code from IdGenerator to keep them apart.
						int requestCode = IdGenerator.next();
						Playlist list = playlist;
						String title = cur.title;
						Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
						if (list != null) {
							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", list.id);
						}
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173212_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
						}
						Intent loadIntent = Radio173212_PlaylistManager.createLoadIntent(this, "Radio173212_playlist.json");
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pending != null) {
							// With a bound cache service the download is started directly;
							// otherwise a DOWNLOAD intent with AUTOPLAY carries the same
							// PendingIntent.
							if (cacheService != null) {
								cacheService.startDownload(cur.uri, false, true, pending);
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", cur.uri);
								cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", pending);
								startService(cacheIntent);
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download only: same routing as above without the autoplay extras.
			case 12: {
				if (playlist != null) {
					AudioItem cur = playlist.getItem(index);
					if (cur != null && cur.isDownloadable() && !cur.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(cur.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", cur.uri);
							cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing is sent.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem cur = playlist.getItem(index);
					if (cur != null) {
						cacheService.cancelDownload(cur.uri);
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem cur = playlist.getItem(index);
					if (cur != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(cur.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", cur.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			}
			// Stores the item and opens progress dialog 3; its onPrepareDialog starts the lookup
			// for pendingItem.
			case 6: {
				if (playlist != null) {
					AudioItem cur = playlist.getItem(index);
					if (cur != null) {
						pendingItem = cur;
						showDialog(3);
					}
				}
				break;
			}
			// The sound cases first need write-settings access: with it they go on to the storage
			// permission check; without it they ask the user to open the settings screen.
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, index);
					}
					else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, index);
					}
					else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;
			}
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, index);
					}
					else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;
			}
			// Shares the row's now-playing text, or a listening_to line with the app name when the
			// item gives no text.
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem cur = playlist.getItem(index);
						if (cur != null) {
							String nowPlaying = buildNowPlayingText(cur);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Every known group reports handled here, even when its checks let nothing happen.
		return true;
	}

	/**
	 * Negative indexes are ignored; others play the row.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;

		int id = view.getId();
		// Play hands this screen's list to the service and starts at its current index, or 0 with
		// no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service plays this list the step goes to the service; otherwise only the
			// local selection moves and the list redraws.
			if (isPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF; presses cycle OFF, ONE_TRACK,
			// ALL_TRACKS and back to OFF.
			Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			switch (repeat) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * False for null or for the URI whose lookup last failed, so that stream is not fetched again.
	 */
	private boolean isNewUrl(String url) {
		return url!= null && !url.equals(lastFailedUrl);
	}

	/**
	 * Needs the bound cache service and a non-empty name; the existence check runs on the path the
	 * cache service builds for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Takes a lookup result and, through mainHandler, swaps the progress dialog for the info
	 * dialog. With a result, the title gets the song title after two line separators and the
	 * status gets online or offline (streamStatus 0 means offline), listeners, peak, max and
	 * bitrate lines.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		// The lookup is finished, so its handles are dropped before posting.
		pendingTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String status = "";
					// TrackInfo2.empty() is compared by reference, so only that instance counts as
					// no result here.
					if (info != null && info != TrackInfo2.empty()) {
						String line = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackTitle = item.title + line + line + info.getSongTitle();
						}
						else {
							trackTitle = item.title;
						}
						status = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line +
							getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
							getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
							getString(R.string.metadata_max_listeners, info.maxListeners) + line +
							getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackTitle = item.title;
					}
					trackShoutcast = status;
					// Artist, album and year are cleared, so their rows stay hidden in the dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					// A failed lookup records the URI; the next request for it shows the empty
					// dialog without fetching.
					if (info == null || info == TrackInfo2.empty()) lastFailedUrl = item.uri;
				}
			});
		}
	}

	/**
	 * Removes the lookup's progress dialog.
	 */
	void dismissBusyDialogs() {
		removeDialog(3);
	}

	/**
	 * Stops the lookup in progress, if any, so a late result cannot replace the fields shown.
	 */
	void cancelTrackInfoLookup() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
	}

	/**
	 * Readies the info dialog for the track fields just set: it opens at their top.
	 */
	void setTrackLinks() {
		trackInfoScrollY = 0;
	}

	/**
	 * Matches the cache records of each track with the files on disk and with the item the service
	 * is playing, off the main thread. It returns whether any record changed so onPostExecute can
	 * redraw. host must be set before execute, since nothing else assigns it.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio173212 host;

		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist list = host.playlist;
			boolean changed = false;

			if (list != null && host.cacheService != null) {
				// cacheOnWifi holds NetworkState.isStorageAvailable() and clearOnWifi holds
				// NetworkState.isDownloadAllowed(); both are read once per run.
				boolean cacheOnWifi = NetworkState.isStorageAvailable();
				boolean clearOnWifi = NetworkState.isDownloadAllowed();

				if (host.audioService != null) {
					boolean playlistPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
					// When the service plays another list, rows are matched against
					// AudioItem.empty() instead of a real current item.
					AudioItem playingItem = (playlistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty());

					for (int i = 0, n = host.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item == null) continue;

						String fromUri = item.uri;
						boolean playing = item.matches(playingItem);

						if (host.cacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = host.cacheService.getItem(fromUri);

							// A cached entry loses its flag when NetworkState.isStorageAvailable()
							// is false or its file is missing.
							if (cacheItem.cached) {
								// A flagged entry keeps its flag only if storage is available and
								// its file exists; a missing file clears the flag and marks the
								// run changed.
								boolean keep = (cacheOnWifi && host.isCachedFileAvailable(cacheItem.fileName));
								if (!keep) {
									host.cacheService.setCached(fromUri, false);
									changed = true;
								}
							}
							else {
								// A downloaded but unflagged entry is flagged when its file is
								// present, or reset to NONE otherwise; both count as a change.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = (cacheOnWifi && host.isCachedFileAvailable(cacheItem.fileName));
									if (keep) {
										host.cacheService.setCached(fromUri, true);
									}
									else {
										host.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							CacheItem.CacheState state = cacheItem.state;

							// Queued entries start downloading once downloads are allowed, unless
							// the item is a live stream or not downloadable.
							if (clearOnWifi && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									host.cacheService.downloadFile(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// PLAYING or STREAMING on a row that is not the service's current
								// track becomes STOPPED.
								if (!playlistPlaying || !playing) {
									host.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The service's current row gets STREAMING or PLAYING by isStreaming while
						// playing, or PAUSED while paused.
						if (playlistPlaying && playing) {
							if (host.audioService.isPlaying()) {
								host.cacheService.setStatus(fromUri, host.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (host.audioService.isPaused()) {
								host.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}

				}
				else {
					// Without a service, only the file checks run; playback states are left as
					// they are.
					for (int i = 0, n = host.playlist.size(); i < n && !isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item == null) continue;

						String fromUri = item.uri;

						if (host.cacheService.isDownloaded(fromUri)) {
							CacheItem cacheItem = host.cacheService.getItem(fromUri);

							if (cacheItem.cached) {
								boolean keep = (cacheOnWifi && host.isCachedFileAvailable(cacheItem.fileName));
								if (!keep) {
									host.cacheService.setCached(fromUri, false);
									changed = true;
								}
							}
							else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = (cacheOnWifi && host.isCachedFileAvailable(cacheItem.fileName));
									if (keep) {
										host.cacheService.setCached(fromUri, true);
									}
									else {
										host.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Boolean result) {
			// No redraw after cancellation or when nothing changed.
			if (!isCancelled() && result && host.trackList != null) {
				RecyclerView.Adapter adapter = host.trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173212_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lower-cases the type string and adds _event, giving radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int primaryColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(primaryColor);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code of the write-settings screen; on return the saved request resumes
		// only if access was granted, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The playlist is handed over through a static field before the SAVE intent starts, so the
	 * manager finds it when the intent arrives.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.action.SAVE", null, this, Radio173212_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173212_playlist.json");
		Radio173212_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to read the saved playlist file if it is not older than maxAgeMillis; the
	 * answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.action.LOAD", null, this, Radio173212_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173212_playlist.json");
		loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the options menu, shows share as an always-visible action with its icon, and keeps
	 * refresh only when refreshNeeded. The refresh item is stored so a spin requested before the
	 * menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Collapsing the refresh item's action view ends the animation; the flag is cleared even
	 * without an item.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	// Without a menu item yet, the animation starts once the menu is created.
	private void startRefreshAnimation() {
		refreshSpinning = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Gives the manager an empty template (asset path, automatic expand mode, saved shuffle mode,
	 * repeat off, owner class) through the static field, then sends the resource array ids for
	 * files, titles, descriptions and types. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or ERROR, which stops the spinner started here.
	 */
	private void expandPlaylist() {
		Intent playlistIntent = new Intent("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173212_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173212/radio_playlist_620622_614544_173212";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio173212_PlaylistManager.setLoadedPlaylist(expander.build());
		playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173212_track_files);
		playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173212_track_titles);
		playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173212_track_descriptions);
		playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173212_track_types);
		playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173212_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);
		startRefreshAnimation();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean itemHandled = false;

		switch (menuItem.getItemId()) {
			case R.id.refresh: {
				// Saves the scroll position and state before the list is rebuilt.
				savePlaybackState();
				expandPlaylist();
				itemHandled = true;
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.share: {
				String nowPlaying = "";
				// An active service gives its now-playing text, unless that text is no_track, and
				// adds the item's URI for remote items. Otherwise the playlist's current item is
				// described. An empty result falls back to the app name.
				if (audioService != null && audioService.isActive()) {
					String artistAndTitle = audioService.getNowPlayingText();
					if (artistAndTitle != null && artistAndTitle.length() > 0 && !artistAndTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, artistAndTitle);
					}
					AudioItem cur = audioService.getCurrentItem();
					if (cur != null && cur.isRemote()) {
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += cur.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(item);
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				itemHandled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				// The repeat entries need a playlist; without one the item goes to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				itemHandled = true;
				break;
			}
			// This entry only shows a toast.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
		}

		if (!itemHandled) {
			return (super.onOptionsItemSelected(menuItem));
		}
		else {
			return true;
		}
	}

	/**
	 * A saved preference wins; without one, the playlist's mode, then the service's mode, then
	 * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
	 * constant.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getAppPreferences();
		String saved = (prefs != null ? prefs.getString(KEY_PLAYLIST_MODE, null) : null);
		if (saved != null) {
			shuffle = Playlist.ShuffleMode.valueOf(saved);
		}
		if (shuffle == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	/**
	 * Sets the mode on both this list and the service's list, and stores it with commit(), which
	 * writes synchronously; a non-empty text is toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) serviceList.shuffleMode = shuffleMode;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode, with the service's own setter for the repeat mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Always moves the current index, but sends PLAY only when the adapter has an item at that
	 * index and the service object exists.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Clearing the view reference makes refreshPlaybackUi set the title again for the new
			// track.
			trackTitleView = null;
			// With the connection dropped it binds again and returns; onServiceConnected refreshes
			// the UI then.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	/**
	 * Hands the item, the playlist folder and the RingtoneManager type to SetRingtoneService after
	 * checking the preconditions in order: external storage mounted, valid item, not a live
	 * stream, and a phone for ringtones. Each failure shows its own toast and stops.
	 */
	private void setTrackAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				ringtoneIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
				ringtoneIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				ringtoneIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request, then checks storage write permission. When it is missing, it shows a
	 * rationale dialog or asks directly, with the type as request code, and
	 * onRequestPermissionsResult finishes. When it is granted, types 1 to 3 map to RingtoneManager
	 * types at once and the request is cleared.
	 */
	private void setAsSoundWithPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio173212.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							}
							// Cancel falls through to default and clears the pending request.
							case DialogInterface.BUTTON_NEGATIVE: {
							}
							default: {
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}

			return;
		}

		switch (type) {
			case 1: {
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package; onActivityResult with code 50 picks it up again.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
					}
					default: {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// Below API 23 this access is granted at install time, so only newer systems check at run
		// time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE returns false.
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	/**
	 * -1 means derive the primary colour from the toolbar theme's control colour, keeping the old
	 * value when there is no theme. The secondary colour starts as the primary and becomes the
	 * theme accent when a theme exists. Play, pause, stop, title and time are tinted with the
	 * primary.
	 */
	private void applyThemeColors(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			this.primaryColor = primaryColor;
		}

		this.secondaryColor = this.primaryColor;

		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView label = (TextView)findViewById(R.id.track_title);
		if (label != null) {
			label.setTextColor(this.primaryColor);
		}

		label = (TextView)findViewById(R.id.time_current);
		if (label != null) {
			label.setTextColor(this.primaryColor);
		}

		icon = (ImageView)findViewById(R.id.stop);
		if (icon != null) {
			icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's answers: loaded and expanded lists replace the current one, a
	 * missing saved list triggers an expand, and expand errors stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced, so it compares the service's list
				// with the old list: the service gets the new list only if it had none or was
				// playing the old one.
				boolean updateUrls = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Radio173212_PlaylistManager.getLoadedPlaylist();

				if (list != null) {
					playlist = list;
					// Loaded lists always start with repeat OFF and the saved shuffle mode.
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncPlaylistWithService(playlist);
					updatePlaylistView();
					// The freshly loaded list is written back to the playlist file.
					savePlaylist();

					if (updateUrls) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();

					if (audioService != null && isPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused && blinkRunner != null) {
							blinkRunner.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the playlist is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateUrls = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist list = Radio173212_PlaylistManager.getLoadedPlaylist();

				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncPlaylistWithService(playlist);
					// No save here, because the expand request already asked the manager to save
					// afterwards.
					updatePlaylistView();

					if (updateUrls) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				// An error without a status is ignored; a status name that is not a constant makes
				// valueOf throw.
				if (statusText == null) return;
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status) {
					case ERROR_SAVING: {
						break;
					}
					case ERROR_LOADING: {
						break;
					}
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	/**
	 * Updates the control bar from AudioService broadcasts, but only while the service plays this
	 * screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistPlaying()) return;

			if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");

				// The state extra is turned into the enum by name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Preparing: {
						// Preparing shows pause, ends any blink and resets the time to 0:00.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkRunner != null) {
							blinkRunner.start();
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Stopped: {
						// After onStop cleared the seek bar field, it is looked up again before
						// reset.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkRunner != null && currentTimeView != null) {
							blinkRunner.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
				}
				// Every state change redraws the rows so their playing indicators follow.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
				int progress = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
				if (seekBar != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				else {
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// A non-empty text that arrives after a stop is blanked, unless the title
					// already shows no_track; an empty text becomes no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Records the text for the instance state and looks up the title view lazily, since onStop
	 * clears the reference.
	 */
	private void setTrackTitle(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Pause shows only when playing and the service is on this list; otherwise play shows.
	 * Example: the service playing another list leaves play visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaylistPlaying = playing && isPlaylistPlaying();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setVisibility(isPlaylistPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaylistPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Acts only when the service plays this list. The title is set only when the view reference
	 * was cleared. Removing callbacks before posting keeps a single progress chain running.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Keeps the service's current track when it is playing the same list.
	private void syncPlaylistWithService(Playlist newList) {
		// If the service's list differs from the current playlist field but is the same list as
		// newList, the current track moves over. The index comes from the service's list when its
		// item matches the service's current item; otherwise newList is searched by item, then by
		// URI.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo((Object) playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						// The service is playing some other list, so it keeps it and newList is
						// not handed over.
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The service's player state is copied whenever it has a list; with no list the
				// service simply takes newList.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * Example: title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". A remote
	 * item adds " " and its URI. With no title only the URI is used, and the whole text is wrapped
	 * in the listening_to string. With neither title nor URI it returns "", so callers fall back to
	 * the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Example without artist: title Intro and album Live give Intro (Live).
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					}
					else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared helper whether the parent screen can be reached for the material key.
		return activityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio173212_activity_title);

		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it the stub's id.
			musicControls.setInflatedId(View.NO_ID);
			View controls = musicControls.inflate();
			if (controls == null) musicControls.setVisibility(View.GONE);
		}
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			// A lookup that was running when state was saved counts as an info request too, and
			// affects the playlist age below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
			}
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent startedIntent = getIntent();
		if (startedIntent != null) {
			if (savedInstanceState == null) {
				// Read only on a fresh start, so a recreation does not autoplay the track again.
				autoPlayTrack = startedIntent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = startedIntent.getBooleanExtra("fromNotification", false);
		}

		// Starting track 0 applies only to a fresh launch that did not come from the notification.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// If the manager is already busy, its broadcast will bring the list; otherwise the
		// activity starts loading now.
		if (!Radio173212_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio173212_track_types, R.array.Radio173212_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is one day; when the info dialog is showing or being fetched, 0 is
				// passed instead.
				long maxAge = (!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
				loadPlaylist(maxAge);
			}
			else {
				// Lists that need no expanding are built straight from the resource arrays and
				// shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173212/radio_playlist_620622_614544_173212";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio173212_track_files, R.array.Radio173212_track_titles, R.array.Radio173212_track_descriptions, R.array.Radio173212_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				updatePlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio173212_track_types, R.array.Radio173212_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio173212_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors take its colours from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Creates the adapter once and later only swaps its list, scrolls to the row saved by
	 * savePlaybackState, then uses a waiting autoplay request if the service is already bound.
	 */
	private void updatePlaylistView() {
		if (trackList == null) return;

		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173212));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter)trackList.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayOnStart) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			else {
				// Nothing was requested, so autoPlayOnStart is left as it is.
				return;
			}
			// Reached only after a check ran; a service not yet bound leaves the request for
			// onServiceConnected.
			autoPlayOnStart = false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll position is read only while it is open, so onPrepareDialog can
		// restore it.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent startIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio173212_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// Ends a progress chain posted on the time view so it does not run while stopped.
		if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);

		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		if (blinkRunner != null) blinkRunner.stop();

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio173212_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long maxAge = (86400000);
				loadPlaylist(maxAge);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the player state
	 * name and current index when a playlist exists.
	 */
	private void savePlaybackState() {
		if (trackLayoutManager != null) {
			int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).
					setTitle(R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).
					create();
			}
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackArtist);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) artistHeading.setVisibility(View.GONE);
						if (artistLine != null) artistLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) albumHeading.setVisibility(View.GONE);
						if (albumLine != null) albumLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackYear);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) yearHeading.setVisibility(View.GONE);
						if (yearLine != null) yearLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
						if (text != null) {
							text.setText(trackDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog is laid out,
								// restoring the saved offset.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
						if (text != null) text.setVisibility(View.GONE);
					}
				}
				break;
			}
			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams use StreamInfoTask2, unless their URI failed before, in which
					// case empty info is shown at once.
					if (item.type.isLiveStream()) {
						if (isNewUrl(item.uri)) {
							pendingItem = item;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(TrackInfo2 info) {
									showTrackInfo(item, info);
								}
							};

							StreamInfoTask2 task = new StreamInfoTask2(listener);
							pendingTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
						break;
					}

					pendingItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							showTrackInfo(item, info);
						}
					};
					// Bundled assets are opened through the asset manager with the playlist folder
					// in front. Example: folder radio and uri a.mp3 open radio/a.mp3. If opening
					// fails, empty info is posted.
					if (item.isAsset()) {
						MetadataTask task = new MetadataTask(listener);
						pendingTask = task;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							task.execute(afd);
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else {
						// Any other item is looked up by URI with StreamInfoTask.
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(item.uri);
					}
				}
				else {
					// With no item there is nothing to fetch, so the busy dialog is removed in a
					// post, after this prepare call has returned.
					if (mainHandler != null) {
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}
}
