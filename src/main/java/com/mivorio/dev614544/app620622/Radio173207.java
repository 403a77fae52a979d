/*
 * Runs a radio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * turns button, menu and per-track actions into intents for a bound AudioService. State comes back
 * two ways. The playerConnection binding reconciles the service's playlist with this one and runs
 * any pending autoplay. Local broadcasts handled by AudioServiceReceiver update the title, the
 * elapsed time and the play/pause buttons. Loading and expansion run in
 * Radio173207_PlaylistManager, whose broadcasts swap in the new playlist and push it to the
 * service. onStart binds the service and registers the receivers and onStop undoes both, so these
 * updates arrive only while the screen is started.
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

public class Radio173207 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
	 * be reached for the "material" style.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private static boolean firstRun = true;
	/**
	 * Tint for the play, pause and stop icons and for the title and time text. applyThemeColors
	 * sets it from the toolbar theme's control color or from an explicit color.
	 */
	private int primaryColor = -536870913;
	/**
	 * Derived from primaryColor in applyThemeColors through the toolbar theme's accent lookup; it
	 * stays equal to primaryColor when the theme has no toolbar style.
	 */
	private int secondaryColor = -536870913;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 means not yet chosen; onCreate fills it from the app accent color. It is passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int themeColor = -1;

	/**
	 * The list this screen shows. It can be replaced by playlist manager broadcasts, or by the
	 * service's own instance when both describe the same playlist, so current index and player
	 * state then come from the service.
	 */
	private Playlist playlist;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, read only on first creation; -1
	 * means none. Whichever of onServiceConnected and updateTrackList finds both list and service
	 * first consumes it and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True only on a clean start (no saved state, not launched from a notification); it then
	 * starts track 0 once, when both the list and the service are available.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean configChanging;

	/**
	 * Whether the track resources call for expansion through the playlist manager; it decides
	 * whether onStop saves and onRestart reloads, and it survives recreation through the saved
	 * state.
	 */
	private boolean playlistExpandable;
	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the started state.
	 */
	private CacheSyncTask syncTask;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
	 */
	private boolean needRefresh;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the menu is built or when refresh is not offered.
	 */
	private MenuItem refreshList;
	/**
	 * Remembers a request to show the refresh spinner made before the menu existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean progressWhenReady;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Sound request code (1 ringtone, 2 notification, 3 alarm) carried across a permission prompt;
	 * -1 means none is waiting.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index that the waiting sound request applies to; -1 means none. It is reset
	 * together with pendingRequestCode.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast so that a new message replaces the shown one.
	 */
	private Toast toast = null;

	private AudioService audioService;

	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop; together with serviceBound it stops onStart from
	 * binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBinding = false;
	/**
	 * These flags gate the sound and share entries both when the context menu is built and again
	 * when an entry is chosen.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Receives the AudioService binding started in onStart or playTrack.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; the null checks below allow for that
			// reference giving null.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Refresh first, so the title, time and buttons reflect the service before any
			// playlist swap or autoplay below.
			refreshPlaybackUi();
			// A track of this playlist that was left paused resumes blinking its elapsed time.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: the service holds a non-empty copy of this playlist, so it is
				// adopted with its index and state; the service holds another non-empty playlist,
				// so nothing changes; or it holds none or an empty one, so ours is handed over.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// there is a current service playlist available
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// the service's playlist is the one we need...
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Autoplay runs only when the service is stopped, or paused on a different
				// playlist. A track of this playlist that is paused is never restarted by a
				// relaunch.
				boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !matched);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					// The request is cleared whether or not it ran, so one launch can autoplay at
					// most once.
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value, so later calls still
			// reach that object.
			serviceBound = false;
		}
	};

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Receives the AudioCacheService binding that CacheSyncTask and the cache menu actions use.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is switched before the screen's own cache data is merged in, so the
			// merge lands in the file just selected.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio173207_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A metadata load waiting on the cache service is dropped with it.
			pendingLoad = null;
		}
	};

	// toggles the elapsed time text on and off while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(textBlinkState ? View.VISIBLE : View.INVISIBLE);
				textBlinkState = !textBlinkState;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the time text and the next shows it again.
	 */
	private boolean textBlinkState = false;

	/**
	 * Created with the activity, so its posts run on the UI thread; task callbacks use it to touch
	 * dialogs and fields safely.
	 */
	private final Handler uiHandler = new Handler();
	private int lastRotation = -1;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private MetadataTask2 pendingLoad;

	/**
	 * Each run reads the position once and reschedules itself one second later only while the
	 * service is playing, so it stops by itself on pause or stop. It posts on the seek bar when
	 * there is one, otherwise on the time text view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seek = audioService.getPosition();
					// -1 means the service has no position yet; the text then shows "0:00". A
					// position of 75000 would be shown by TimeFormatter.format as the elapsed
					// time.
					if (seek != -1) {
						seekBar.setProgress(seek);
						setTimeText(TimeFormatter.format(seek));
					} else {
						seekBar.setProgress(seek);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// schedule the update for the next second
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int seek = audioService.getPosition();
					if (seek != -1) {
						setTimeText(TimeFormatter.format(seek));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// schedule the update for the next second
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Turns service broadcasts into UI changes; it is registered in onStart and unregistered in
	 * onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts about another screen's playlist would otherwise overwrite this screen's
			// title and buttons.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {

				final String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
				// The extra must name a PlaybackState constant; valueOf throws for an unknown name
				// or for null.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// Stopped resets the seek bar and time, shows the play button and stops blinking.
				// The title is cleared unless it already shows the "no track" text.
				case Stopped: {
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				}
				// Preparing already counts as playing for the buttons, so pause shows while the
				// stream connects, and the time restarts from "0:00".
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				}
				case Playing: {
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
				}
				// Pausing keeps the last time shown and makes it blink through blinker.
				case Paused: {
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				}
				default:
					break;
				}
				// Rows redraw after every state change so their per-track indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
				// update the seek position if we are playing...
				int seek = 0;
				if (seekBar != null) {
					seek = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setTimeText(TimeFormatter.format(seek));
				} else {
					seek = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seek));
				}
			} else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the "no track" string. New text that
				// arrives while the service is stopped and a real title is showing becomes ""
				// instead.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// we are stopping, so silently ignore the new text...
					newText = "";
				}
				setTrackTitle(newText);
			} else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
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

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Applies playlist manager results; it is registered in onStart and unregistered in onStop.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Decided against the old playlist before it is replaced: the service is refreshed
				// only if it has no playlist or holds this one. When the flag is true audioService
				// is known to be non-null.
				boolean refreshPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						// the player is not using a playlist, or it is using this one
						refreshPlaylist = true;
					}
				}
				// A loaded playlist always starts with repeat off but keeps the current shuffle
				// mode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio173207_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service's current index is copied into the new list first, then the list
					// is shown, then saved, so the saved file holds the synced position.
					syncServicePlaylist(playlist);
					updateTrackList();
					savePlaylist();
					if (refreshPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// load failed, so refresh...
				refreshPlaylist();
			} else if ("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Same swap as for a loaded playlist, except that nothing is saved here, since
				// refreshPlaylist asks the manager to save after expanding; the spinner stops even
				// if no playlist came back.
				boolean refreshPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
						// the player is not using a playlist, or it is using this one
						refreshPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist newPlaylist = Radio173207_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateTrackList();
					if (refreshPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do...
			} else if ("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an expand error ends the refresh spinner; load and save errors change
				// nothing on screen.
				String statusStr = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_LOADING:
						break;
					case ERROR_SAVING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Listens for the set-ringtone service result; both actions are accepted and change nothing on
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173207_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent screens, from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds the share text for an item. Title "Song", album "A", artist "B" and year "1999" give
	 * "Song (A, B, 1999)". Missing parts are left out: with only a year, the result is "Song
	 * (1999)". With nothing to describe, as for a null item, the result is "", so callers can use
	 * their own fallback.
	 */
	private String buildListeningText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			nowPlayingText = item.title;
			if (nowPlayingText != null && nowPlayingText.length() > 0) {
				// if the item has a valid title,
				// see if it has an album, artist, or year...
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					// now add in any info we have about it...
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += item.album;
						if (hasArtist) {
							nowPlayingText += ", " + item.artist;
							if (hasYear) {
								nowPlayingText += ", " + item.year;
							}
						} else {
							if (hasYear) {
								nowPlayingText += ", " + item.year;
							}
						}
					} else {
						if (hasArtist) {
							nowPlayingText += item.artist;
							if (hasYear) {
								nowPlayingText += ", " + item.year;
							}
						} else {
							if (hasYear) {
								nowPlayingText += item.year;
							}
						}
					}
					nowPlayingText += ")";
				}
				// if it is a stream, add its address
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				// if it has no title, fall back to its address
				nowPlayingText = "";
				String streamName = item.uri;
				if (streamName != null && streamName.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		// An empty text, as for a null item, stays empty, so callers can use their own fallback.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * The request is recorded first so that onRequestPermissionsResult or the rationale dialog can
	 * finish it. Without storage permission the user is asked, with an explanation dialog if they
	 * declined before; with permission the sound is set at once. Codes 1, 2 and 3 mean ringtone,
	 * notification and alarm throughout this class.
	 */
	private void handleRingtoneRequest(final int requestCode, final int index) {
		boolean permitted = false;
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// the user has not given us permission to access external storage...
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// they have already declined this permission once...
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The system prompt reuses the recorded request code, so
							// onRequestPermissionsResult knows which sound type to set.
							ActivityCompat.requestPermissions(Radio173207.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Radio173207.this.pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							Radio173207.this.pendingRequestCode = -1;
							Radio173207.this.pendingTrackIndex = -1;
							break;
						default:
							Radio173207.this.pendingRequestCode = -1;
							Radio173207.this.pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						Radio173207.this.pendingRequestCode = -1;
						Radio173207.this.pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// permission granted, so set the sound...
			permitted = true;
		}
		// Only the already-granted path sets the sound here; the prompt paths finish in
		// onRequestPermissionsResult or clear the request on cancel.
		if (permitted) {
			switch (requestCode) {
			case 1:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. cacheLimit is the maximum
	 * age in milliseconds: callers pass 86400000 (one day), or 0 from onCreate when a track info
	 * dialog was showing or pending. The result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long cacheLimit) {
		Intent playlistIntent = new Intent("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.action.LOAD", null, this, Radio173207_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173207_playlist.json");
		playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheLimit);
		startService(playlistIntent);
	}

	/**
	 * May be called from a lookup task's callback, so the dialog work is posted to the UI thread.
	 * The progress dialog goes first, then the fields are filled and showingTrackInfo is set
	 * before showDialog, so onPrepareDialog finds the data to display.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 metadata) {
		infoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_FIXED);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Forgets the finished lookup: no task runs and no item waits for its info.
	 */
	void clearTrackInfoState() {
		infoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * The track info views show the new info from the top.
	 */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * The track info dialog is built afresh for the new info.
	 */
	void prepareTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO_FIXED);
	}

	/**
	 * With real stream metadata the title gains the song title after a blank line: item "Radio X"
	 * playing "Tune" gives "Radio X", two line separators, "Tune". It also builds a five-line
	 * stream summary of status, listeners, peak, maximum and bitrate. A null result or the shared
	 * empty one leaves only the item title. Artist, album and year are cleared so the dialog hides
	 * those rows.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 metadata) {
		String shoutcastText;
		if (metadata != null && metadata != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// A nonzero streamStatus reads as online, zero as offline.
			shoutcastText = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * holds this playlist. Each view is looked up once and then kept.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a connected cache service or for a null or empty name; otherwise checks that
	 * the file at the cache service's path exists.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// brings the service's playlist in line with the given playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			// With no service playlist, nothing needs syncing and the new one is simply handed
			// over below.
			if (currentPlaylist != null) {
				Playlist.prepare();
				// Both callers in this class assign playlist to newPlaylist first, so this
				// compares the service's list with the new one.
				if (!currentPlaylist.isEqualTo(playlist)) {
					// The service is playing a different playlist, so it keeps its own and nothing
					// is handed over.
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// look for the item that is being played in the service's playlist
					int index = currentPlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at it is the one playing.
					// Otherwise the playing item is looked up in the new list by value, then by
					// uri. For example, if the service plays the item with uri u at index 3 but
					// the new list has u at 5, the new list moves to 5.
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						// if the item is not found by index, look it up by value
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						// if the item was found, navigate to it (but don't play!)
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list records the player's state so the rows and savePlaybackState can
				// use it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Track info dialog contents, filled by fillTrackInfo or the metadata callback, read in
	 * onPrepareDialog and kept across recreation by onSaveInstanceState.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Body of the track info dialog, inflated in createTrackInfoDialog and searched in
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll of the info dialog, saved from the live view and restored after layout; set
	 * to 0 whenever new info arrives.
	 */
	int trackInfoScrollY;

	/**
	 * True while the info dialog is meant to be up; OK and cancel clear it, and onPrepareDialog
	 * fills the views only when it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Builds the info dialog only for DIALOG_TRACK_INFO_FIXED; any other id yields null, which
	 * onCreateDialog passes to the superclass.
	 */
	private Dialog createTrackInfoDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO_FIXED:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
			alertBuilder.setTitle(R.string.track_info_dialog_title);
			alertBuilder.setView(trackInfoView);
			alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = alertBuilder.create();
			break;
		}
		return dialog;
	}

	/**
	 * Ids for showDialog and removeDialog; removing a dialog makes the next showDialog create it
	 * afresh.
	 */
	private static final int DIALOG_TRACK_INFO_FIXED = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Item whose info is being fetched. It is saved as a parcelable so the lookup can start again
	 * after recreation, and onPrepareDialog reads it to choose the lookup.
	 */
	AudioItem pendingTrackItem;

	/**
	 * An indeterminate "getting info" dialog; cancelling it stops the running lookup and forgets
	 * the item, but only if a lookup is running.
	 */
	private ProgressDialog createProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getString(R.string.getting_track_info));
		dialog.setIndeterminate(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (infoTask != null) {
					infoTask.cancel(true);
					infoTask = null;
					pendingTrackItem = null;
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		});
		return dialog;
	}

	/**
	 * The running metadata lookup, or null. Callbacks, the progress dialog's cancel and onDestroy
	 * clear it.
	 */
	TrackInfoTask infoTask;
	/**
	 * The last uri whose stream lookup returned nothing. Lookup callbacks may write it from
	 * another thread, hence volatile. Asking again for the same uri shows empty info without a
	 * network request.
	 */
	volatile String lastBadHtml = null;

	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Gives "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The progress dialog is built here; every other id goes to createTrackInfoDialog, and the
	 * superclass handles ids neither one knows.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_GETTING_TRACK_INFO: {
			dialog = createProgressDialog();
			break;
		}
		default: {
			dialog = createTrackInfoDialog(id);
			break;
		}
		}
		if (dialog != null) {
			return dialog;
		} else {
			return super.onCreateDialog(id);
		}
	}

	/**
	 * True for a non-null url that differs from lastBadHtml; a null url gives false.
	 */
	private boolean isNewBadHtml(String url) {
		boolean result = false;
		if (url != null && !url.equals(lastBadHtml)) {
			result = true;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_FIXED) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View headingView;
				View lineView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					String text = "";
					// A missing title shows the "no title" string rather than an empty line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						text = trackInfoTitle;
					} else {
						text = getString(R.string.track_has_no_title);
					}
					textView.setText(text);
				}
				// Each section below follows one rule: heading, divider and text are all shown
				// when the value is non-empty and all hidden otherwise.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The saved scroll is applied only when a description is shown, and it is
						// posted so it runs after the dialog has laid out its content.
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
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Three lookup routes: live streams use StreamInfoTask2 unless the url already failed,
			// assets use MetadataTask on the asset file, and any other item uses StreamInfoTask on
			// its uri.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 metadata) {
								// A null or empty result marks the url as bad, so the next request
								// for it skips the network.
								if (metadata == null || metadata == TrackInfo2.empty()) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(callback);
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.uri });
					} else {
						// don't keep hitting the server with a bad url...
						showTrackInfo(item, TrackInfo2.empty());
					}
					// Live streams end here; the asset and plain stream routes below are for other
					// item types.
					return;
				}
				pendingTrackItem = item;
				// On completion the task state is cleared at once, and the dialog switch runs on
				// the UI thread. An empty or missing title falls back to the item's title, and
				// stream text is cleared.
				TrackInfoListener callback = new TrackInfoListener() {

					@Override
					public void onTrackInfo(final TrackInfo info) {
						infoTask = null;
						pendingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									String title = info != null ? info.title : null;
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = info != null ? info.album : "";
									trackInfoArtist = info != null ? info.artist : "";
									trackInfoYear = info != null ? info.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO_FIXED);
								}
							});
						}
					}
				};

				// Asset paths are relative to the playlist folder when it has one: folder "music"
				// and uri "a.mp3" open "music/a.mp3".
				if (item.isAsset()) {
					MetadataTask task = new MetadataTask(callback);
					infoTask = task;
					try {
						String assetPath = item.uri;
						String assetFolder = playlist != null ? playlist.folder : null;
						if (assetFolder != null && !"".equals(assetFolder)) {
							assetPath = assetFolder + "/" + assetPath;
						}
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
					} catch (IOException ex) {
						ex.printStackTrace();
						infoTask = null;
						pendingTrackItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
					}
					return;
				}
				StreamInfoTask task = new StreamInfoTask(callback);
				infoTask = task;
				task.execute(new String[] { item.uri });
			} else {
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Shuffle comes from the playlist when there is one, otherwise from the service, otherwise
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row (0 when none is) under "listIndex", which updateTrackList
	 * reads to scroll back. It also stores the player state name and current track when there is a
	 * playlist. Nothing is written until the layout manager exists.
	 */
	protected void savePlaybackState() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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

	/**
	 * Reconciles cache records with files on disk and with the player's current track, off the UI
	 * thread. owner must be set before execute. The result says whether any record changed, so
	 * onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<AudioItem, AudioItem, Boolean> {

		Radio173207 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground(AudioItem... params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean refreshOnDisk = false;

			if (ownerPlaylist != null && owner.audioCacheService != null) {
				boolean cacheAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (owner.audioService != null) {
					boolean current = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// When the service plays another playlist, the empty item matches no row, so
					// no row is treated as the current track.
					AudioItem currentItem = current ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							boolean track = item.matches(currentItem);

							if (owner.audioCacheService.isDownloaded(id)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(id);
								// A cached entry whose file is gone loses its cached flag. A
								// DOWNLOADED entry becomes cached if its file exists, or drops to
								// NONE if not.
								if (cacheItem.cached) {
									// the item is in the cache as a file; drop it if the file is gone
									if (!(cacheAvailable && owner.isCachedFileAvailable(cacheItem.fileName))) {
										owner.audioCacheService.setCached(id, false);
										refreshOnDisk = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// the item is (was) on disk, but may have been removed
									if (cacheAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setCached(id, true);
									} else {
										owner.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
									refreshOnDisk = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when downloading is allowed, and
								// only for downloadable items that aren't live streams.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!current || !track)) {
									owner.audioCacheService.setStatus(id, CacheItem.CacheState.STOPPED);
									refreshOnDisk = true;
								}
							}
							// reflect the state of the item currently playing
							if (current && track) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setStatus(id, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setStatus(id, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!owner.audioService.isPaused()) {
										continue;
									}
									owner.audioCacheService.setStatus(id, CacheItem.CacheState.PAUSED);
								}
								refreshOnDisk = true;
							}
						}
					}
				} else {
					// Without a service only the disk reconciliation runs; play states are left as
					// they are.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String id = item.uri;
							if (owner.audioCacheService.isDownloaded(id)) {
								CacheItem cacheItem = owner.audioCacheService.getItem(id);
								if (cacheItem.cached) {
									if (cacheAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									owner.audioCacheService.setCached(id, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && owner.isCachedFileAvailable(cacheItem.fileName)) {
										owner.audioCacheService.setCached(id, true);
									} else {
										owner.audioCacheService.setStatus(id, CacheItem.CacheState.NONE);
									}
								}
								refreshOnDisk = true;
							}
						}
					}
				}
			}
			return new Boolean(refreshOnDisk);
		}

		@Override
		protected void onPostExecute(Boolean refresh) {
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && refresh && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
	 * to the saved row. Pending autoplay runs here under the same rule as in onServiceConnected,
	 * because the list and the service can become available in either order.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173207);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// start a pending autoplay once both the list and the service are available
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				if (autoPlayPending) {
					boolean matched = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !matched)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	/**
	 * The current index is set before the adapter lookup. If there is no adapter, no item at the
	 * index or no service, the selection moves but nothing plays. Otherwise the playlist goes to
	 * the service and a play intent carries the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);
			// Dropping the cached title view makes refreshPlaybackUi, and the first setTrackTitle,
			// look it up again and show the new now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				// The play intent doubles as the bind intent when no binding exists yet; the title
				// then refreshes from onServiceConnected.
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whatever its play state; stopped or paused
	 * still counts.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (playlist.isSamePlaylist(servicePlaylist)) {
				playing = true;
			}
		}
		return playing;
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			boolean logEvent = false;
			switch (groupId) {
			case 1:
				if (ringtoneAllowed) {
					// Setting a sound needs write-settings access first; the storage permission
					// check follows in handleRingtoneRequest.
					if (canWriteSettings()) {
						handleRingtoneRequest(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleRingtoneRequest(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleRingtoneRequest(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							String nowPlayingText = buildListeningText(track);
							// With nothing to describe the track, the share text names the app
							// instead.
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6: {
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(index);
					if (listItem != null) {
						// The item is recorded before showDialog, because onPrepareDialog reads it
						// to start the lookup.
						pendingTrackItem = listItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}
			case 11: {
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					// Downloads the track, then plays it: the play intent is wrapped in a
					// PendingIntent that the cache service fires when the file is ready.
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						// download the track, then play it
						int actionId = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String trackTitle = cacheItem.title;
						Intent intentToFire = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
						intentToFire.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
						intentToFire.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							intentToFire.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intentToFire.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173207_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							intentToFire.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", trackTitle);
						}
						// A pending load intent travels with the play intent so that the service
						// can reload this screen's saved playlist.
						Intent loadIntent = Radio173207_PlaylistManager.createLoadIntent(this, "Radio173207_playlist.json");
						intentToFire.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent readyIntent = PendingIntent.getService(this, actionId, intentToFire, 0);
						if (readyIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(cacheItem.uri, false, true, readyIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", cacheItem.uri);
								intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", readyIntent);
								startService(intent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					// Only queues the download; no autoplay intent is attached.
					if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						// enqueue the download...
						if (audioCacheService != null) {
							audioCacheService.downloadFile(cacheItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", cacheItem.uri);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling a download needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(index);
				logEvent = true;
				break;
			}
			case 16: {
				// Pause and stop act only when the row is the service's current track in this same
				// playlist.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			case 18: {
				// restart the track from the beginning
				if (audioService != null && playlist != null) {
					boolean notify = false;
					// The playing position is reset only for the service's current track; for any
					// other row only the cached progress is set to 0.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						notify = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						notify = true;
					}
					if (notify) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19: {
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(index);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(cacheItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", cacheItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
			}
			// Only actions that start playback or a download set logEvent.
			if (logEvent) {
				buildEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * The text is recorded even if the view is missing, because onSaveInstanceState keeps it and
	 * the receivers compare with it.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The time view is looked up once and then kept until onStop.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
	 */
	private boolean hasCellularPhone() {
		boolean result = true;
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			int type = tm.getPhoneType();
			// if there is no phone type, then there is no phone on this handset...
			if (type == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Shows the refresh spinner by expanding the item's action view. Before the menu exists, the
	 * request is remembered and onCreateOptionsMenu repeats it.
	 */
	private void updateRefreshMenuItem() {
		if (refreshList != null) {
			MenuItemCompat.expandActionView(refreshList);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * The pending request is dropped even when there is no menu item yet.
	 */
	private void stopRefreshAnimation() {
		if (refreshList != null) {
			MenuItemCompat.collapseActionView(refreshList);
		}
		progressWhenReady = false;
	}

	/**
	 * The mode goes to the service, the playlist and the settings file under "REPEAT_MODE", in
	 * that order; a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences preferences = getSettingsPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Acts only when the service holds this playlist. The title is set only after its cached view
	 * was dropped, as playTrack and onStop do. An inactive service shows "0:00".
	 */
	protected void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// if there is no current status, try to get the stream title
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seek = audioService.getPosition();
				if (seek != -1) {
					setTimeText(TimeFormatter.format(seek));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// if we are playing, keep the elapsed time updated...
					if (timeCurrentView != null) {
						// Removing first keeps a single pending updater, so repeated refreshes do
						// not speed up the ticking.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult resumes the recorded request. Declining or cancelling clears it.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Radio173207.this.pendingRequestCode = -1;
					Radio173207.this.pendingTrackIndex = -1;
					break;
				default:
					Radio173207.this.pendingRequestCode = -1;
					Radio173207.this.pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Radio173207.this.pendingRequestCode = -1;
				Radio173207.this.pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * The screen's and the service's playlists can be separate objects, so both are changed; the
	 * mode is saved under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
		}
		SharedPreferences preferences = getSettingsPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Write-settings access needs a runtime grant only from API 23 on; older versions always pass.
	 */
	private boolean canWriteSettings() {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument; the
	 * cancel listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
	 * stream, and a phone for ringtones. Each failure shows a toast and stops. Otherwise
	 * SetRingtoneService gets the item, its folder and the sound type.
	 */
	private void setAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only ringtone, notification and alarm have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshList = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshMenuItem();
			}
		} else {
			refreshList = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {

		// This screen only shows the "no current track" message for this item.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		case R.id.refresh: {
			// The list position is saved before the rebuild, so updateTrackList can scroll back to
			// it.
			savePlaybackState();
			refreshPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}

		case R.id.repeat_mode_all: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		}

		case R.id.share: {
			// While the service is active the text uses its now-playing text, unless that is the
			// "no track" string, followed by the uri of a remote item. Otherwise the current
			// playlist item is described. Empty text falls back to the app name.
			String nowPlayingText = "";
			if (audioService != null && audioService.isActive()) {
				String streamStatus = audioService.getNowPlayingText();
				if (streamStatus != null && streamStatus.length() > 0 && !streamStatus.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, streamStatus);
				}
				AudioItem streamItem = audioService.getCurrentItem();
				if (streamItem != null && streamItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += streamItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildListeningText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off: {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_on: {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		}

		case R.id.stop: {
			// Stop needs the service; without it the item is still counted as handled.
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}

		default:
			break;
		}
		// Items this screen doesn't handle go to the superclass.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Asks the playlist manager to expand the built-in playlist. A fresh empty expander playlist
	 * is set as the manager's current one before the intent is sent, so the service works on it.
	 * The resource array ids and the save-after-expanding flag travel as extras, and the result
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void refreshPlaylist() {
		Intent intent;
		// expand the built-in playlist
		intent = new Intent("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173207_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio173207/radio_playlist_620622_614544_173207";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio173207_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173207_track_files);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173207_track_titles);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173207_track_descriptions);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173207_track_types);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173207_playlist.json");
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshMenuItem();
	}

	/**
	 * Named settings file for repeat and shuffle modes, separate from the activity's own
	 * preferences that hold the list position.
	 */
	private SharedPreferences getSettingsPreferences() {
		return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173207_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			musicControls.setInflatedId(View.NO_ID);
			View resultView = musicControls.inflate();
			if (resultView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// wire the buttons...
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getAccentColor(this);
		}
		boolean hasTrackInfo = false;
		// restore the track info UI
		if (savedInstanceState != null) {
			// The key names here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				hasTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean cleanStart = true;
		boolean fromNotification = false;
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			if (savedInstanceState == null) {
				// The autoplay track comes from the intent only on first creation, so recreation
				// doesn't play it again.
				autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}
		if (savedInstanceState != null) {
			cleanStart = false;
		}
		if (fromNotification) {
			cleanStart = false;
		}
		// Track 0 autoplays only on a clean start, not after recreation or a launch from a
		// notification.
		autoPlayPending = cleanStart;

		if (!Radio173207_PlaylistManager.isLoading(this)) {
			// check the playlist...
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio173207_track_types, R.array.Radio173207_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long cacheLimit = 86400000; // 1 day
				// A showing or pending info dialog forces a cache age of 0 for the reload.
				if (showingTrackInfo) {
					cacheLimit = 0;
				} else {
					if (hasTrackInfo) {
						cacheLimit = 0;
					}
				}
				loadPlaylist(cacheLimit);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio173207/radio_playlist_620622_614544_173207";
				// Not expandable: the playlist is built straight from the track resources and
				// shown without the manager.
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio173207_track_files, R.array.Radio173207_track_titles, R.array.Radio173207_track_descriptions, R.array.Radio173207_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = getClass().getName();
				this.playlist = resourceBuilder.build();
				updateTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				// While the manager is busy only first creation recomputes these; after recreation
				// the saved values stand.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio173207_track_types, R.array.Radio173207_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio173207_PlaylistManager.isExpanding(this)) {
				updateRefreshMenuItem();
			}
		}

		// Volume keys on this screen adjust music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes colors from the toolbar theme; onToolbarSwatchReady may recolor later.
		applyThemeColors(-1);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing
				// mode counts as OFF, so the first tap repeats the current song.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null) {
					repeatMode = playlist.repeatMode;
				}
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Null or empty messages are ignored; the single Toast is reused, so a new message replaces
	 * the shown one.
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
	 * The manager saves the playlist set as its current one, so it must be set before the SAVE
	 * intent goes out.
	 */
	private void savePlaylist() {
		Intent savePlaylist = new Intent("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.action.SAVE", null, this, Radio173207_PlaylistManager.class);
		savePlaylist.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173207_playlist.json");
		Radio173207_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylist);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// we should have a pending action to perform
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					handleRingtoneRequest(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// permission has been denied...
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio173207_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving in onPause keeps the list position even when the activity is later killed without
		// stopping normally.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent bindIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
			// The bind intent carries the same player type extra as the play intents.
			bindIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// listen for broadcasts from the service...
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173207.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio173207_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A color of -1 takes the toolbar theme's control color, and leaves primaryColor unchanged
	 * when there is no toolbar theme; any other value is used as it is. The play, pause and stop
	 * icons and the title and time text are then tinted.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				primaryColor = ThemeUtils.getControlColor(toolbarContext);
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			secondaryColor = ThemeUtils.getAccentColor(toolbarContext, primaryColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// A background color of -1 leaves the control background as it is.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlWrapper = (LinearLayout) findViewById(R.id.music_controls);
			if (controlWrapper != null) {
				controlWrapper.setBackgroundColor(toolbarColor);
			}
		}
		// The text color is applied even when the background is kept; a text color of -1 falls
		// back to the toolbar theme.
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasCellularPhone()) {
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
}
