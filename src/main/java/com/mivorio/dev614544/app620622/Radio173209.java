/*
 * Drives a screen that lists a playlist of audio tracks and radio streams, with a header of play,
 * pause and stop buttons, a track title and the elapsed time, all fed by a bound AudioService. The
 * playlist is built at once from resource arrays or, when those arrays need expanding, loaded or
 * expanded by the Radio173209_PlaylistManager service, whose results come back as local
 * broadcasts. Playback commands go to AudioService as start intents, and its state, position and
 * text broadcasts update the header only while the service holds this screen's playlist. A track's
 * context menu can set it as a ringtone, notification or alarm sound, share it, manage cached
 * downloads or open a track info dialog filled by background lookup tasks. Service binding and the
 * three receivers are set up in onStart and torn down in onStop.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Radio173209 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Dialog ids for showDialog and onCreateDialog: 2 is the finished track info dialog and 3 the
	 * indeterminate progress dialog shown while a lookup task runs; onPrepareDialog starts the
	 * lookup for id 3.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * -1 means no colour chosen yet; onCreate then takes the app accent colour, and the value is
	 * also passed to AppInfo.getAppName for the share fallback text.
	 */
	int themeColor = -1;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the instance state and compared with the no_track string to decide whether a stopped state
	 * blanks the title.
	 */
	private String statusText;
	/**
	 * Set from a toolbar swatch colour other than -1 and painted onto the music controls layout.
	 */
	private int backgroundColor;

	/**
	 * -1 when no sound-setting request is pending, otherwise the context menu group (1, 2 or 3);
	 * with pendingTrackIndex it carries the request across permission dialogs and the system
	 * settings screen, and every outcome resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a new message replaces the text of the one already
	 * showing.
	 */
	private Toast toast = null;
	/**
	 * Tint for the header buttons and texts; applyToolbarTheme replaces this default with a theme
	 * or swatch colour.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	/**
	 * Derived from toolbarColor through the toolbar theme's accent colour, or equal to it when the
	 * theme attribute is absent.
	 */
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Obtained in onCreate; all three receivers are registered and unregistered through it, so
	 * they only hear broadcasts sent inside this app process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is non-null only between onStart and onStop; the null checks in onStart keep a
	 * receiver from being registered twice.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
	 * bindService is called, so a second bind is not issued while the connection is pending.
	 * onStop unbinds if either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the entries added in onCreateItemContextMenu and the handling in
	 * onContextItemSelected; with the values set here only sharing is offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar with an
	 * icon or removed from the menu.
	 */
	private boolean shareShown = true;

	/**
	 * Static, so one helper instance answers isParentReachable for every instance of this
	 * activity.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private static boolean enabled = true;

	/**
	 * Visibility the next blink tick applies to the time view; it flips after each tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks touch dialogs and views on that thread.
	 */
	private final Handler handler = new Handler();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Display rotation recorded at creation.
	 */
	private int displayRotation = -1;

	// Variables related to the header section
	private Playlist playlist;
	/**
	 * Header views are found lazily by id; trackTitleView and seekBar are dropped in onStop and
	 * found again on next use.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists; onCreateOptionsMenu
	 * starts the spinner when it sees this flag, and it is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Keeps the refresh item in the options menu; set whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Non-null only while the menu holds the refresh item; showRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * True when the resource arrays describe a playlist that the manager service must load or
	 * expand, rather than one built in place.
	 */
	private boolean playlistExpandable;

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
	 * path checks it for null first.
	 */
	private AudioService audioService;

	// Variables related to track info, which is shown in a dialog.
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog, saved only while the dialog shows and reapplied after
	 * its description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being looked up; non-null from the context menu choice until the lookup
	 * ends, and a restored non-null value makes onCreate treat a lookup as in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;

	/**
	 * Set by cacheConnection; when null, cache actions are sent to AudioCacheService as start
	 * intents instead of direct calls.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private MetadataTask2 cacheClient;
	/**
	 * Cache scan task, cancelled and dropped in onStop.
	 */
	private PlaylistCacheTask infoTask;

	/**
	 * URI of the last live stream whose lookup returned no info; hasNewHtml returns false for it,
	 * so the dialog shows empty info without a new fetch. It is saved across recreation.
	 */
	volatile String lastBadHtml;

	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retained;
	/**
	 * Track to start, read from the launching intent's "AutoPlayTrack" extra on a fresh start
	 * only; -1 means none, and it is consumed once by whichever of onServiceConnected or
	 * refreshList finds the service first.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True for a fresh launch not opened from a notification; it then starts track 0 once the
	 * service is idle, and is cleared after the first check.
	 */
	private boolean autoPlayPending;

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting a saved copy no
	 * older than freshnessLimit milliseconds: 86400000 is one day and 0 is passed when the info
	 * dialog must survive a restart. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long freshnessLimit) {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.action.LOAD", null, this, Radio173209_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173209_playlist.json");
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", freshnessLimit);
		startService(intent);
	}

	/**
	 * Builds a track's context menu: the group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the track index, which
	 * onContextItemSelected reads back. Invalid indices get no menu, a null item gets a generic
	 * header and no info entry, and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles AudioService broadcasts, all ignored unless the service currently holds this
	 * screen's playlist, so another screen's playback never changes this header.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean playlistIsPlaying = isPlaylistPlaying();
			if (!playlistIsPlaying) {
				return;
			}

			if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");

				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
				// null or unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
				// A track being prepared shows the service's now-playing text, the pause button
				// and a steady time reset to 0:00.
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					resetBlinkTimer();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				case Playing: {
					// Playing resyncs title, position and the once-a-second progress loop before
					// showing the pause button and stopping any blink.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetBlinkTimer();
					break;
				}
				case Paused: {
					// Paused shows the play button and starts blinking the time.
					updatePlayPauseButtons(false);
					runBlinkTimer();
					break;
				}
				case Stopped: {
					// Stopped resets bar and time and blanks the title, unless the title shows the
					// no_track text, which stays visible.
					resetProgress();
					updatePlayPauseButtons(false);

					resetBlinkTimer();
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;
				}
				default: {
					break;
				}
				}
				// Every state change redraws the rows so per-track playing marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
				// The time text follows the broadcast position whether or not a seek bar exists;
				// the bar moves only when present.
				int position;
				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text shows no_track; real text is blanked while the service is
				// stopped, except when the title already shows no_track.
				String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					final AudioService service = Radio173209.this.audioService;
					if (service != null && service.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
				// The service's error message replaces the track title; a broadcast without a
				// message leaves it unchanged.
				String message = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR results that SetRingtoneService sends
	 * after setAudioAsSound.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
	 * missing saved copy starts an expansion, and expansion failures stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced, so it tests the old playlist; a service
				// holding no playlist also counts, which hands it the new one.
				boolean playlistIsCurrentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is always reset to OFF, while shuffle keeps the mode currently in force.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio173209_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync runs before the list refresh so the current index taken from the
					// service is what the adapter shows.
					syncPlaylist(playlist);
					refreshList();
					// Saving right after loading publishes this instance through the manager's
					// static slot and writes it back.
					savePlaylist();
					if (playlistIsCurrentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A service still paused on this playlist restarts the blinking time after the
					// header refresh.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						runBlinkTimer();
					}
				}
			}
			else if ("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy, so the playlist is expanded again from the resource
				// arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as a load, without saving here, since refreshPlaylist already asks
				// the manager to save after expanding.
				boolean playlistIsCurrentlyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio173209_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshList();
					if (playlistIsCurrentlyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when no playlist came back, so the spinner always stops.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status extra must name a PlaylistStatus constant; only an expansion
					// failure needs the spinner stopped.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands loadedPlaylist to the service while keeping its place. If the service holds a
	 * different playlist it keeps it and nothing changes. If it holds a copy of this one, the
	 * current index is kept when the copy's current item matches the service's item; otherwise
	 * that item is searched in loadedPlaylist by item, then by URI. Example: copy index -1,
	 * service item found at position 2, so loadedPlaylist's index becomes 2. The service's state
	 * is copied before the handover.
	 */
	private void syncPlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.prepare();
				if (audioServicePlaylist.isEqualTo(playlist) == false) {
					// A playlist that is not the one the service holds is left out of the service
					// entirely; the early return skips setPlaylist.
					if (audioServicePlaylist.isSamePlaylist(loadedPlaylist) == false) {
						return;
					}
					int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
					if (currentTrackIndex == -1 || AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()) == false) {
						int serviceTrackIndex;
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							serviceTrackIndex = loadedPlaylist.indexOf(currentTrack);
							if (serviceTrackIndex == -1) {
								serviceTrackIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							serviceTrackIndex = -1;
						}
						currentTrackIndex = serviceTrackIndex;
					}
					// A -1 or out-of-range index leaves loadedPlaylist's own current index alone.
					if (loadedPlaylist.isValidIndex(currentTrackIndex)) {
						loadedPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The player state comes over so the list can mark the playing row.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Routes header button clicks; most actions need the bound service and do nothing without it.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play hands this playlist to the service first, so the index sent (current
					// index, or 0 with no playlist) refers to these tracks.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// While the service holds this playlist it moves tracks itself; otherwise only the
				// local cursor moves and the list redraws to show the new selection.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the mode through
				// getShuffleMode so the service's mode counts when no playlist exists.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// the cycle starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
				default: {
					break;
				}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves track info and refresh flags under keys that onCreate reads back; the key for
	 * lastBadHtml must stay "LastBad7Html" on both sides.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog shows;
		// otherwise the last stored trackInfoScrollY is not written.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is retained for a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Negative indices come from rows without a position and are ignored.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Pins the share item with an icon or removes it, and keeps the refresh item only when the
	 * playlist can be refreshed. A spinner requested before the menu existed starts here, once
	 * refreshMenuItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass variant takes the inflater and a false flag and gives the result returned
		// to the framework.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items left with isOk false are passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOk = true;
		int id = item.getItemId();
		if (id == R.id.refresh) {
			// The scroll position and player state are saved before the refresh so refreshList can
			// restore the scroll once the expanded playlist arrives.
			savePlaybackState();
			refreshPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else {
				isOk = false;
			}
		}
		else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else {
				isOk = false;
			}
		}
		else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else {
				isOk = false;
			}
		}
		else if (id == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.share) {
			String title = "";
			// A service that is active describes what it plays, even a track from another
			// playlist; otherwise the current item of this playlist is described.
			if (audioService != null && audioService.isActive()) {
				String status = audioService.getNowPlayingText();
				if (status != null && status.length() > 0 && status.equals(getString(R.string.no_track)) == false) {
					title = getString(R.string.listening_to, status);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				// For streams, the stream URL is appended to the shared text.
				if (audioItem != null && audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem track = playlist.getCurrentItem();
				title = describeTrack(track);
			}
			// With nothing to describe, the shared text names the app instead.
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(sendIntent);
		}
		else {
			isOk = false;
		}
		if (isOk == false) {
			if (super.onOptionsItemSelected(item)) {
				isOk = true;
			}
		}
		return isOk;
	}

	/**
	 * Example: title "Song", artist "A", year "1999" gives "Song (A, 1999)". A stream then adds "
	 * " plus its URL. With no title only the URL is used. The result is wrapped in the
	 * listening_to format; an empty one, as for a null item, stays empty for the caller's fallback.
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0) {
				String info = trackName;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses appear only when at least one of artist, album or year is set, their
				// parts joined by ", " in that order. Example: no artist, album "B", year "2001"
				// gives "Song (B, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					info += " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info += ", " + album;
						}
						if (hasYear) {
							info += ", " + year;
						}
					}
					else {
						if (hasAlbum) {
							info += album;
							if (hasYear) {
								info += ", " + year;
							}
						}
						else {
							if (hasYear) {
								info += year;
							}
						}
					}
					info += ")";
				}

				if (item.isRemote()) {
					if (info.length() > 0) {
						info += " ";
					}
					info += item.uri;
				}

				title = info;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					title = item.uri;
				}
			}
		}
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Label for a RingtoneManager sound type, used in refusal toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int ringtoneType) {
		int stringResId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringResId);
	}

	/**
	 * Reports telephony unless a TelephonyManager exists and says PHONE_TYPE_NONE; a missing
	 * manager counts as having telephony.
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			result = false;
		}
		else {
			result = true;
		}
		return result;
	}

	/**
	 * Sets a track as the given sound type through SetRingtoneService, passing the item, the
	 * playlist folder and the type. It needs mounted external storage, refuses live streams, and
	 * refuses ringtones without telephony; each refusal and each missing playlist or item only
	 * shows a toast.
	 */
	private void setAudioAsSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem selectedItem;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}
				else {
					selectedItem = null;
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android M writing system settings needs no grant, so this returns true; from M it
	 * asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Both buttons share one listener, told apart by the which argument; back or a touch outside
	 * goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	// The request code is the context menu group (1 ringtone, 2 notification, 3 alarm).
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					// OK opens the system write-settings screen for this package under request
					// code 50; onActivityResult continues from the stored code and index.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
					startActivityForResult(intent, 50);
					break;
				}
				case DialogInterface.BUTTON_NEGATIVE: {
					// Declining or any other button drops the pending request.
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				default: {
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second permission step: records the request, then makes sure WRITE_EXTERNAL_STORAGE is
	 * granted before setting the sound. The request code is the menu group, so
	 * onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and alarm; when
	 * already granted the sound is set at once and the pending values cleared.
	 */
	private void setAsSoundWithPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the system asks for a rationale, a confirm dialog explains first and the
			// request is made only after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Uses the stored field, which still holds requestCode unless a dialog
							// outcome has cleared it.
							ActivityCompat.requestPermissions(Radio173209.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						default: {
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			switch (requestCode) {
			case 1: {
				setAudioAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAudioAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAudioAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				break;
			}
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Finishes a storage request started by setAsSoundWithPermission. Only one permission is
	 * requested, so grantResults[0] decides; an empty array from an interrupted request sets
	 * nothing. Other codes go to the superclass, and the pending values are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 is the return from the write-settings screen; the grant is checked again instead of
	 * trusting resultCode. If granted and a request is pending it moves on to the storage step,
	 * and if not the request is dropped; the superclass always sees the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id is the track index and the group id picks the action; handled groups return
	 * true, and an id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			// The item is stored before the progress dialog shows, because onPrepareDialog reads
			// pendingTrackInfoItem to start the lookup.
			case 6: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						pendingTrackInfoItem = trackItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;
			}
			case 1: {
				if (ringtoneAllowed) {
					// Without the write-settings grant, that request comes first and the storage
					// step follows in onActivityResult.
					if (canWriteSettings()) {
						setAsSoundWithPermission(1, trackIndex);
					}
					else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(2, trackIndex);
					}
					else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setAsSoundWithPermission(3, trackIndex);
					}
					else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			}
			case 4: {
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String info = describeTrack(audioItem);
							// A track with no title or URL shares the app name instead.
							String postText = info.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, themeColor)) : info;
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, postText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			}
			// Downloads a track and plays it when done: the cache service later fires a
			// PendingIntent that starts AudioService with this track index, playlist id and
			// manager prefix, plus a nested PendingIntent that reloads the saved playlist. Each
			// PendingIntent takes a fresh IdGenerator request code so it is kept apart from
			// earlier ones with equal intents.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					// Live streams and non-downloadable items are skipped without a message.
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent autoplayIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
						autoplayIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
						autoplayIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							autoplayIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						autoplayIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173209_PlaylistManager.getPrefix());
						if (title != null && title.isEmpty() == false) {
							autoplayIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
						}
						Intent loadPlaylistIntent = Radio173209_PlaylistManager.createLoadIntent(this, "Radio173209_playlist.json");
						autoplayIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
						if (pendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							// Returning true here reports the item as handled even though nothing
							// was started.
							return true;
						}
						// A bound cache service is called directly; otherwise a DOWNLOAD start
						// intent carries the same URI, autoplay flag and PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
						}
						else {
							Intent startDownloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							startDownloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
							startDownloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
							startDownloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(startDownloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case 12: {
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
						// Plain download without autoplay, under the same live-stream and
						// downloadable checks as group 11.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(trackIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				if (audioService != null && playlist != null) {
					// Pause applies only when the service holds this playlist and this row is its
					// current track; autostart is turned off first.
					boolean isPlayingSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isPlayingSameTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					// Stop follows the same rule as pause: only for the service's current track of
					// this playlist.
					boolean isPlayingSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (isPlayingSameTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// Resets a track's saved position: the service position only for its current
				// track, the cache progress to 0 whenever the cache service is bound. The rows
				// redraw only when one of those happened.
				if (audioService != null && playlist != null) {
					boolean isPlayingSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					boolean needsUpdate;
					if (isPlayingSameTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						needsUpdate = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
						needsUpdate = true;
					}
					else {
						needsUpdate = false;
					}
					if (needsUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or through a DELETE start intent
			// when unbound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Gives "radio_event": the lowercased type name with "_event" appended.
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173209_activity_title);
	}

	/**
	 * Sets up the screen in order: controls inflated into the ViewStub, buttons wired, list
	 * prepared, saved state restored, autoplay read from the intent, then the playlist obtained
	 * from the manager service or built in place.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173209_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ((stub != null)) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated layout's own root id in place.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The list needs its layout manager before refreshList scrolls it to the saved row.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}

		// True when the info dialog was showing or a lookup was pending, which makes the playlist
		// load accept no saved copy by age (max age 0 instead of one day).
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			Bundle bundle = savedInstanceState;
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = bundle.getString("LastBad7Html");
			pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			// The restored title is shown at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The autoplay extra is read on a fresh start only, so recreation does not replay it.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && fromNotification == false;

		// When the manager is idle, an expandable playlist is loaded from its saved copy (refresh
		// shown in the menu), and any other is built at once from the resource arrays and shown.
		// When the manager is busy, the screen waits for its broadcast and shows the spinner
		// during an expansion.
		if (!Radio173209_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio173209_track_types, R.array.Radio173209_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = 86400000L;
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}
				startPlaylistLoad(maxAge);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173209/radio_playlist_620622_614544_173209";
				Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio173209_track_files, R.array.Radio173209_track_titles, R.array.Radio173209_track_descriptions, R.array.Radio173209_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = Playlist.RepeatMode.OFF;
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshList();
			}
		}
		else {
			// After recreation these flags come from the saved state; only a fresh start
			// recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio173209_track_types, R.array.Radio173209_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio173209_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Colours the header. -1 means take the control colour of the toolbar_theme attribute, keeping
	 * the current colour if that attribute is absent; any other value is used directly.
	 * secondaryColor then follows the theme's accent for that colour.
	 */
	private void applyToolbarTheme(int color) {
		if (color == -1) {
			int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
				toolbarColor = color;
			}
		}
		else {
			toolbarColor = color;
		}
		secondaryColor = toolbarColor;
		int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), toolbarColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch of -1 leaves the controls background alone; the text colour is applied even when it
	 * is -1, which means the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			backgroundColor = swatchColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * Binds AudioService once per start with the START action, registers the three receivers, and
	 * refreshes the header from a service that may already be bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		refreshPlaybackUi();
	}

	/**
	 * Receives the bound AudioService and reconciles playlists. If the service holds a non-empty
	 * copy of this playlist, that instance is adopted so both share one cursor and state; if it
	 * holds none or an empty one, it gets ours. A service on a different non-empty playlist keeps
	 * it.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The service object comes from the binder's serviceRef and may be null, which skips
			// the playlist work below.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();

			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				runBlinkTimer();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Automatically play track if requested to.
				boolean equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay is allowed when the service is stopped, or paused on another playlist;
				// && binds tighter than ||, so a pause on this playlist blocks it.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !equalPlaylists;
				// An explicit track wins over the default start and consumes both flags whether or
				// not it played.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				// A fresh launch with no explicit track starts from track 0 under the same rule.
				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService stays referenced until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service switches to the shared cache file, then merges this screen's
	 * own cache file into it; disconnecting also drops cacheClient.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio173209_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheClient = null;
		}
	};

	/**
	 * statusText is stored even when no title view exists, so saved state and the stopped checks
	 * see the last text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Shared preferences file for repeat and shuffle modes; the list scroll and player state go to
	 * the activity's own preferences instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * False without the cache service or for a null or empty name; otherwise checks the file at
	 * the path the service gives.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Checks in the background which tracks of the playlist are cached,
	// and updates their cache state.
	final class PlaylistCacheTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Must be set before execute; the scan reads owner's playlist and services from the
		 * background thread.
		 */
		Radio173209 owner;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;
			// Returns whether any cache entry changed, so onPostExecute redraws the list only
			// then; without a playlist or cache service it reports no change.
			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					boolean isPlayingPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, the empty item is matched instead,
					// which leaves no row as the current track.
					AudioItem currentServiceItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrentTrack = item.matches(currentServiceItem);
							if (owner.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								// A cached entry whose file is gone, or whose storage is
								// unavailable, loses its cached flag.
								if (cacheItem.cached) {
									if (!(storageAvailable && owner.cacheFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setCached(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setCached(url, true);
									}
									else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads resume when downloads are allowed, for
								// downloadable items that are not live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingPlaylist || !isCurrentTrack)) {
									owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; any other state leaves its entry
							// unchanged.
							if (isPlayingPlaylist && isCurrentTrack) {
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								owner.audioCacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the cached flags are checked against the
					// files, with no playback marks.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setCached(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setCached(url, true);
									}
									else {
										owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled scan does not redraw, even if entries changed before cancellation.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Starts the blink cycle that hides and shows the time while paused.
	 */
	private void runBlinkTimer() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Saves the first fully visible row (0 if none) for refreshList to scroll back to, plus the
	 * playlist's player state and current index.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Stops blinking only once the time view has been found, and leaves the time visible.
	 */
	private void resetBlinkTimer() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Means the service holds this screen's playlist, whatever its playback state.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible; pause only when playing and the service holds this
	 * playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist and persists it as REPEAT_MODE;
	 * the toast shows only for a non-empty message, and menu choices pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Current shuffle mode: the local playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Sets the mode on the local playlist and on the service's playlist, which may be the same
	 * object, and persists it as PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The playlist is published through the manager's static slot before the SAVE intent starts,
	 * so the service writes this instance.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.action.SAVE", null, this, Radio173209_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173209_playlist.json");
		Radio173209_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Each pause stores the scroll position and player state and clears the retained mark.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();

		retained = false;
	}

	/**
	 * On return to the screen an expandable playlist is refreshed: an earlier expansion is run
	 * again and a saved copy up to one day old is reloaded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio173209_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is busy, cancels the cache scan, unbinds the service,
	 * unregisters all receivers and stops the progress and blink loops. progressUpdater can repost
	 * on either the time view or the seek bar, so both lose its callbacks before the cached views
	 * are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			boolean saveOnStop = !Radio173209_PlaylistManager.isSavingOrExpanding(this);
			if (saveOnStop) {
				savePlaylist();
			}
		}

		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		resetBlinkTimer();
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Cancels a running lookup so it cannot show a dialog for this instance, and drops the service
	 * reference.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Empty or null messages show nothing; otherwise the one toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Called from lookup callbacks. The lookup state is cleared at once, and the dialog work is
	 * posted to the handler so the progress dialog is removed and the info dialog shown, from the
	 * top, on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		currentTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished lookup: no task runs and no item waits for its info.
	 */
	void clearTrackInfoState() {
		currentTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * The track info views show the new info from the top.
	 */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/**
	 * The track info dialog is built afresh for the new info.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(TRACK_INFO_DIALOG_ID);
	}

	/**
	 * True only for a non-null URL that differs from the last live stream whose lookup failed.
	 */
	private boolean hasNewHtml(String url) {
		boolean result;
		if (url != null && url.equals(lastBadHtml) == false) {
			result = true;
		}
		else {
			result = false;
		}
		return result;
	}

	/**
	 * Fills the dialog fields from stream info. With no info (null or the shared empty instance)
	 * only the item title shows. Otherwise the title becomes the item title, a blank line and the
	 * song title when one exists, e.g. "Station" and "Tune" give "Station", an empty line, "Tune".
	 * A five-line stream block follows: status, listeners, peak, maximum and bitrate. Artist,
	 * album and year are emptied so those sections hide.
	 */
	private void setTrackInfo(AudioItem currentItem, TrackInfo2 trackInfo) {
		String shoutcast;
		if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
			shoutcast = "";
			trackInfoTitle = currentItem.title;
		}
		else {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = "";
			if (trackInfo.getSongTitle().length() > 0) {
				trackInfoTitle += currentItem.title;
				trackInfoTitle += lineSeparator + lineSeparator;
				trackInfoTitle += trackInfo.getSongTitle();
			}
			else {
				trackInfoTitle += currentItem.title;
			}

			String status = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast = status + lineSeparator;
			shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator;
			shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator;
			shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator;
			shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
		}
		trackInfoShoutcast = shoutcast;

		trackInfoArtist = "";

		trackInfoAlbum = "";

		trackInfoYear = "";

		trackInfoDescription = currentItem.description;
	}

	/**
	 * Builds dialog 2 around a freshly inflated audio_track_info view, kept in trackInfoView for
	 * onPrepareDialog and the saved scroll offset; OK or cancel clears showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d;
		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			d = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			break;
		}
		case GETTING_TRACK_INFO_DIALOG_ID: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingTrackInfoItem = null;
						removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
			});
			d = progressDialog;
			break;
		}
		default: {
			d = super.onCreateDialog(id);
			break;
		}
		}
		return d;
	}

	/**
	 * Runs on each showDialog. For the info dialog each section's heading, line and text are shown
	 * with its text or hidden together when the text is empty; a missing title shows
	 * track_has_no_title instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView textView;
		int visibility;
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TRACK_INFO_DIALOG_ID: {
			if (showingTrackInfo == false) {
				return;
			}
			if (trackInfoView == null) {
				return;
			}
			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				}
				else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(visibility);
				}
			}
			else {
				visibility = View.GONE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setVisibility(visibility);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(visibility);
				}
			}
			else {
				visibility = View.GONE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setVisibility(visibility);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(visibility);
				}
			}
			else {
				visibility = View.GONE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setVisibility(visibility);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(visibility);
				}
			}
			else {
				visibility = View.GONE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setVisibility(visibility);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(visibility);

					// The saved scroll offset is reapplied in a posted runnable so the scroll view
					// has laid out its new content first; it happens only when a description
					// shows.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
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
				visibility = View.GONE;
				if (heading != null) {
					heading.setVisibility(visibility);
				}
				if (line != null) {
					line.setVisibility(visibility);
				}
				if (textView != null) {
					textView.setVisibility(visibility);
				}
			}

			break;
		}
		// Preparing the progress dialog starts the lookup. With no pending item the dialog is
		// removed on the next main-loop turn. A live stream is fetched by StreamInfoTask2 unless
		// its URL last failed, in which case empty info shows at once; a failed result records the
		// URL.
		case GETTING_TRACK_INFO_DIALOG_ID: {
			final AudioItem item = pendingTrackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					});
				}
			}
			else if (item.type.isLiveStream()) {
				if (hasNewHtml(item.uri)) {
					pendingTrackInfoItem = item;
					TrackInfoTask.Listener streamInfoClient = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackInfo2 info) {
							if (info == null || info == TrackInfo2.empty()) {
								lastBadHtml = item.uri;
							}
							showTrackInfo(item, info);
						}
					};
					StreamInfoTask2 task = new StreamInfoTask2(streamInfoClient);
					currentTask = task;
					task.execute(new String[] {item.uri});
				}
				else {
					showTrackInfo(item, TrackInfo2.empty());
				}
			}
			else {
				// For files, an asset is read through MetadataTask from an AssetFileDescriptor and
				// any other URI goes to StreamInfoTask; both report tags through the same
				// listener.
				pendingTrackInfoItem = item;
				TrackInfoListener client = new TrackInfoListener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						// TrackInfo.empty() (a file that could not be read) falls back to the playlist
						// item's title.
						final TrackInfo tags = info;
						currentTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
									trackInfoTitle = tags != TrackInfo.empty() ? tags.title : item.title;
									trackInfoArtist = tags.artist;
									trackInfoAlbum = tags.album;
									trackInfoYear = tags.year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					MetadataTask task = new MetadataTask(client);
					currentTask = task;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Assets sit under the playlist folder when one is set, e.g. folder
						// "music" and URI "a.mp3" open "music/a.mp3".
						if (folder != null && "".equals(folder) == false) {
							path = folder + "/" + path;
						}
						task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
					}
					catch (IOException e) {
						e.printStackTrace();
						currentTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
								}
							});
						}
					}
				}
				else {
					StreamInfoTask task = new StreamInfoTask(client);
					currentTask = task;
					task.execute(new String[] {item.uri});
				}
			}
			break;
		}
		default: {
			break;
		}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Zeroes the seek bar, finding it first if needed, and shows 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Resyncs the header only while the service holds this playlist. An active service sets the
	 * title only when no title view is cached yet, and a position of -1 shows 0:00. While playing,
	 * the progress loop is rescheduled one second ahead, with any earlier callback removed so only
	 * one loop runs.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				String positionText;
				int position = audioService.getPosition();
				if (position != -1) {
					positionText = TimeFormatter.format(position);
				}
				else {
					positionText = "0:00";
				}
				setCurrentTimeText(positionText);
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Selects the track locally, then has the service play it, but only when the adapter yields an
	 * item and the service is known. Dropping trackTitleView lets refreshPlaybackUi take the new
	 * now-playing text. An unbound service is bound again with the same intent, and the connection
	 * refreshes the header.
	 */
	private void playTrack(int trackIndex) {
		AudioItem item;
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Expands the playlist again from the resource arrays in the manager service, which saves the
	 * result. A playlist built from the expander settings alone is published first as the loaded
	 * one. The result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner shows until then.
	 */
	void refreshPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173209_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173209/radio_playlist_620622_614544_173209";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio173209_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173209_track_files);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173209_track_titles);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173209_track_descriptions);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173209_track_types);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173209_playlist.json");
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Creates the list adapter on first use or gives it the new playlist, scrolls back to the
	 * saved row, then runs the pending autoplay under the same rules as onServiceConnected.
	 * Autoplay waits here when the service is not connected yet.
	 */
	void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173209));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			boolean equalPlaylists;
			if (autoPlayTrack >= 0) {
				equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !equalPlaylists) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Without an explicit track or pending default start, autoPlayPending is not
				// touched.
				if (!autoPlayPending) {
					return;
				}
				equalPlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !equalPlaylists) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Updates the seek bar and time once a second while the service plays; the loop reposts on the
	 * seek bar when it exists, otherwise on the time view, and ends when playback stops. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	// Toggles the time display on and off while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies blinkVisible and flips it, so the time alternates between visible
			// and invisible.
			if (currentTimeView != null) {
				int visibility;
				if (blinkVisible) {
					visibility = View.VISIBLE;
				}
				else {
					visibility = View.INVISIBLE;
				}
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Expands the refresh item's action view as a spinner; without the menu item yet,
	 * startProgressWhenReady asks onCreateOptionsMenu to start it later.
	 */
	private void showRefreshProgress() {
		boolean retryLater = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			retryLater = false;
		}
		startProgressWhenReady = retryLater;
	}

	/**
	 * Collapses the spinner if the item exists and cancels any deferred start.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}
}
