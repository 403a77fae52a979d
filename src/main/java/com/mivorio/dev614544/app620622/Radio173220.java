/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * directly from resource arrays or, when those arrays need expanding, loaded or expanded by
 * Radio173220_PlaylistManager through start-service intents. Those results come back as local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so receiver callbacks
 * arrive only between those two calls. Track details follow a fixed chain: a context menu item
 * shows progress dialog 3, onPrepareDialog starts a query, and its listener calls showTrackInfo,
 * which fills the trackInfo fields and shows dialog 2.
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

/**
 * Acts as its own click listener for the control buttons and as both listener types of
 * AudioListAdapter; updateAdapter passes this for the adapter's context and listener arguments, so
 * row taps arrive in onItemClick and row context menus in onCreateItemContextMenu.
 */
public class Radio173220 extends MivorioActivity
		implements View.OnClickListener,
		AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the receivers,
	 * which therefore hear only broadcasts sent through LocalBroadcastManager inside this process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Applies playlist manager results to the screen. A loaded or expanded playlist replaces the
	 * playlist field, takes repeat OFF and the saved shuffle mode, is synced with the audio
	 * service and redrawn; an expansion result or an expansion error also stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Measured before playlist is replaced, so the check compares the service's list
				// with the playlist shown until now. It is also true when the service has no
				// playlist yet, in which case the new list is handed over as well.
				boolean isPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().
										isSamePlaylist(playlist));
				// The loaded playlist's own repeat and shuffle settings are overwritten: repeat is
				// forced to OFF and shuffle comes from getPlaybackMode, which prefers the value
				// saved under PLAYLIST_MODE.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				// The manager passes its result through a static slot; a null result leaves the
				// current playlist, the adapter and the saved file untouched.
				final Playlist loadedPlaylist = Radio173220_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncPlaylist moves the service's current track index onto the new list and
					// gives the list to the service before the adapter is pointed at it.
					syncPlaylist(Radio173220.this, playlist);
					Radio173220.this.updateAdapter();
					/* The playlist may have changed; update the one on disk */
					savePlaylist();

					if (isPlayingThisPlaylist) {
						// Uses the flag taken before the replacement; the value 3 is the one also
						// sent as PLAYER_TYPE by the play, start and download-then-play intents in
						// this class.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Unlike the local flag above, this method call tests the new playlist; a
					// paused session on it makes the time text blink again after the redraw.
					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink(Radio173220.this);
					}
				}
			} else if ("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The load produced no playlist, so the list is rebuilt by expanding the resource
				// arrays; that reply arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().
										isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				/* Load the expanded playlist */
				Playlist expandedPlaylist = Radio173220_PlaylistManager.getCurrentPlaylist();
				// No savePlaylist call follows here, because expandPlaylist already asks the
				// manager to save through SAVE_AFTER_EXPANDING.
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio173220.this, playlist);
					Radio173220.this.updateAdapter();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs whether or not an expanded playlist was returned, so a null result still
				// ends the refresh animation.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/* Nothing to do here */
			} else if ("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The extra must hold the name of a PlaylistStatus constant; valueOf throws
				// IllegalArgumentException for any other name. Load and save errors change nothing
				// on screen, while an expansion error stops the refresh animation.
				final String taskName = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				if (taskName != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(taskName);
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts in the controls: state changes swap the play and
	 * pause buttons and start or stop blinking, position updates move the seek bar and time text,
	 * and title and error broadcasts set the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();

			/* Ignore state changes while not playing this list */
			if (!isPlayingThisPlaylist()) {
				// Drops every broadcast type, errors and titles included, while the service plays
				// another playlist or while no service or playlist is set.
				return;
			}
			if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
				// Enum.valueOf throws NullPointerException when the STATE extra is missing and
				// IllegalArgumentException for an unknown name, so a state broadcast without a
				// valid STATE extra ends in an exception.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					case Stopped:
						resetSeekBar(Radio173220.this);
						updateControls(false);
						stopBlink(Radio173220.this);
						/* Clear the Now Playing title */
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							// The title is blanked only when something other than the no_track
							// text is on screen; if no_track is already displayed it stays.
							setTrackTitle("");
						}
						break;

					// A new track is starting: its title comes from the service, the pause button
					// replaces play, and the seek bar and clock restart at 0 and 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlink(Radio173220.this);
						if (seekBar != null) seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();
						updateControls(true);
						stopBlink(Radio173220.this);
						break;

					// Paused shows the play button and makes the time text blink until a later
					// state calls stopBlink.
					case Paused:
						updateControls(false);
						startBlink(Radio173220.this);
						break;

					default:
						break;
				}
				// Rows show per-track playback state, so the list is redrawn after each state
				// change; recyclerView is expected to be set by onCreate.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position defaults to 0 when the extra is absent; without a seek bar
				// only the time text moves.
				if (seekBar != null) {
					final int position = intent.
							getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.
							getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.
						getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				// A null or empty text shows no_track. A non-empty text while the service is
				// stopped becomes empty if a title other than no_track is on screen; for example,
				// a late "Station X" arriving after Stopped blanks the title rather than showing
				// it.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					/* Clear the Now Playing title */
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
				/* Nothing to do here */
			} else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
				final String message = intent.
						getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reconciles the cache service's records for the playlist's items with the files on disk and
	 * with what the audio service is playing, on AsyncTask's background thread. The radio field
	 * has to be set before execute, since doInBackground reads it without a null check.
	 * doInBackground reports through a Boolean whether any record changed, and onPostExecute then
	 * redraws the list. onStop cancels the instance held in cacheSyncTask.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio173220 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dirty = false;
			if (radio.playlist != null &&
					radio.audioCacheService != null) {
				// Read once per run, so all items in this pass are judged against the same storage
				// and download conditions.
				final boolean storageAvailable = NetworkState.isStorageAvailable();
				final boolean downloadAllowed = NetworkState.isDownloadAllowed();

				if (radio.audioService != null) {
					// The current item is taken from the service only when it plays this same
					// list; otherwise AudioItem.empty() is what each item is compared with.
					final boolean isPlayingThisPlaylist = radio.playlist.
							isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem playingItem = isPlayingThisPlaylist ?
							radio.audioService.getCurrentItem() : AudioItem.empty();
					final int count = radio.playlist.size();
					// isCancelled is checked before each item, so cancel(true) from onStop ends
					// the scan between items.
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;

							final boolean isPlayingItem = item.matches(playingItem);
							// Only entries the cache service reports as downloaded are reconciled
							// here; the current-item marking further down applies to any item of
							// the list.
							if (radio.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem =
										radio.audioCacheService.getItem(url);
								// A deleted entry is marked uncached unless storage is available
								// and the file is still on disk.
								if (cacheItem.cached) {
									if (!storageAvailable || !isCachedOnDisk(
											radio, cacheItem.fileName)) {
										radio.audioCacheService.setCached(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry stays cached only with storage available
									// and its file on disk. Otherwise its state drops back to NONE.
									// Either way the list is redrawn.
									if (storageAvailable &&
											isCachedOnDisk(radio, cacheItem.fileName)) {
										radio.audioCacheService.setCached(url, true);
									} else {
										radio.audioCacheService.
												setStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
								// Queued entries may start downloading here, while PLAYING or
								// STREAMING entries that are not the current item are set to
								// STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (downloadAllowed &&
										cacheState == CacheItem.CacheState.QUEUED) {
									// Queued entries start downloading only while downloading is
									// allowed, and never for live streams or items that cannot be
									// downloaded.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) {
									/* Anything other than the currently-playing item that's still
									 * marked as PLAYING or STREAMING should be stopped. */
									if (!isPlayingThisPlaylist || !isPlayingItem) {
										// For example, if track 2 is still marked PLAYING while
										// the service plays track 5, or plays another playlist,
										// track 2 becomes STOPPED.
										radio.audioCacheService.
												setStatus(url, CacheItem.CacheState.STOPPED);
										dirty = true;
									}
								}
							}

							/* Currently-playing item should be marked as PLAYING, STREAMING or PAUSED */
							if (isPlayingThisPlaylist && isPlayingItem) {
								// isPlaying is tested before isPaused; a playing item becomes
								// STREAMING or PLAYING depending on isStreaming, and an item that
								// is neither playing nor paused keeps its state.
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										radio.audioCacheService.
												setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										radio.audioCacheService.
												setStatus(url, CacheItem.CacheState.PLAYING);
									}
									dirty = true;
								} else if (radio.audioService.isPaused()) {
									radio.audioCacheService.
											setStatus(url, CacheItem.CacheState.PAUSED);
									dirty = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the disk checks run: no queued downloads are
					// started and no playback states are changed.
					final int count = radio.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							if (radio.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem =
										radio.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (!storageAvailable || !isCachedOnDisk(
											radio, cacheItem.fileName)) {
										radio.audioCacheService.setCached(url, false);
										dirty = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable &&
											isCachedOnDisk(radio, cacheItem.fileName)) {
										radio.audioCacheService.setCached(url, true);
									} else {
										radio.audioCacheService.
												setStatus(url, CacheItem.CacheState.NONE);
									}
									dirty = true;
								}
							}
						}
					}
				}
			}
			// The raw AsyncTask type returns Object, so the flag is boxed here and unboxed in
			// onPostExecute.
			return new Boolean(dirty);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task skips the redraw; the null check covers a screen whose recycler
			// view is not set.
			if (!isCancelled()) {
				/* result will be true if the task actually did something */
				if (((Boolean) result) &&
						radio.recyclerView != null) {
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Stays -1 until onCreate resolves it with AppInfo.getAccentColor. It is then passed to
	 * AppInfo.getAppName for share text.
	 */
	int fallbackColor = -1;

	/**
	 * Hold a sound request across the write-settings screen and the storage permission prompt: the
	 * code is 1 for ringtone, 2 for notification or 3 for alarm, as in setAsSound, and the index
	 * is the playlist position. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled from the trackInfo fields in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is showing; saved across recreation and cleared by the dialog's OK
	 * button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * Text shown by dialog 2. populateTrackInfo sets these fields, onSaveInstanceState and
	 * onCreate carry them across recreation, and a null or empty value hides that section of the
	 * dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the dialog's text, captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog; showTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose details are being fetched; non-null means a query is under way. It is saved as a
	 * Parcelable so onCreate can tell that a fetch was in progress.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last item whose details came back empty; onPrepareDialog skips a new live-stream
	 * query for it. Volatile so a write from a listener callback on any thread is visible to the
	 * main thread.
	 */
	volatile String lastBadUrl;

	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;

	/**
	 * Whether the track arrays need expansion by the playlist manager; true leads to loading or
	 * expanding the saved JSON file, false to building the list directly from resources. Kept
	 * across recreation.
	 */
	private boolean playlistExpandable;

	private Toast toast = null;
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int textColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, so a bind still pending at onStop is released as
	 * well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Set on a fresh launch that did not come from a notification: track 0 should start once both
	 * the playlist and the service exist. Whichever of onServiceConnected and updateAdapter sees
	 * both first clears it.
	 */
	private boolean autoPlayPending;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private MetadataTask2 pendingCacheTask;
	private boolean cacheBound;

	/**
	 * Last title passed to setTrackTitle, kept even when no title view exists, so it survives in
	 * saved state and can be compared with no_track.
	 */
	private String statusText;

	/**
	 * Flipped on each blink tick to alternate the time text between visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the looper of the thread that constructs the activity, which is the main
	 * thread, so runnables posted to it run where dialogs and views are handled.
	 */
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int lastRotation = -1;

	/**
	 * Track index from the AutoPlayTrack launch extra, read only on a fresh create; -1 means none,
	 * and it is reset to -1 after one attempt.
	 */
	private int autoPlayTrack = -1;

	private static boolean defaultState = true;

	/**
	 * Shows pause instead of play only when playing is requested and the service plays this
	 * playlist; for example, updateControls(true) during another playlist's playback still shows
	 * the play button. The buttons are looked up lazily and skipped when missing.
	 */
	private void updateControls(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Brings time text, title and buttons up to date from the service, and does nothing without a
	 * service or while another playlist plays. A position of -1 shows 0:00. While playing it
	 * restarts the one-second progressRunnable chain, removing any pending post first so two
	 * chains do not run at once.
	 */
	private void updatePlaybackUi() {
		if (audioService == null) {
			return;
		}
		if (isPlayingThisPlaylist()) {
			if (audioService.isActive()) {
				// The title is refreshed only when titleView is null, which is the case after
				// onStop or playTrack cleared it.
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						currentTimeView.removeCallbacks(progressRunnable);
						currentTimeView.postDelayed(progressRunnable, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Stops blinking and forces the time text visible, since a blink tick may have left it
	 * invisible. Does nothing if the blink timer or the view is missing.
	 */
	private static void stopBlink(Radio173220 activity) {
		if (activity.blinkHelper != null && activity.currentTimeView != null) {
			activity.blinkHelper.stop();
			activity.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Finds the seek bar if it is not cached yet, rewinds it to 0 and shows 0:00 even when no seek
	 * bar exists.
	 */
	private static void resetSeekBar(Radio173220 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setTimeText("0:00");
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/* Receives the metadata of a local or remote (non-stream) track */
	final class TrackInfoListener implements TrackInfoTask.FailureListener {
		private AudioItem audioItem;
		private Radio173220 radio;

		public TrackInfoListener(Radio173220 context,
								 AudioItem item) {
			radio = context;
			audioItem = item;
		}

		@Override
		public void onTrackInfo(TrackInfo2 trackInfo) {
			radio.showTrackInfo(audioItem, trackInfo);
		}

		@Override
		public void onTrackInfoFailed() {
			// A failure passes TrackInfo2.empty(), which showTrackInfo records in lastBadUrl for
			// this item's URL.
			radio.showTrackInfo(audioItem, TrackInfo2.empty());
		}
	}

	/**
	 * Fills the dialog fields for one item. Missing info is recognised by identity with
	 * TrackInfo2.empty(). With info, a non-empty song title is added after a blank line, e.g.
	 * "Radio One", two line separators, then "Morning Show", and the stream statistics become five
	 * lines. Artist, album and year are cleared so dialog 2 hides those sections, and the
	 * description comes from the item.
	 */
	static void populateTrackInfo(Radio173220 radio,
								  AudioItem audioItem,
								  TrackInfo2 trackInfo) {
		String shoutcastText;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");

			if (trackInfo.getSongTitle().length() > 0) {
				radio.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
			} else {
				radio.trackInfoTitle = audioItem.title;
			}
			// Status reads online for any non-zero streamStatus; the remaining lines show current
			// and unique listeners, peak, maximum and bitrate, joined with the system line
			// separator.
			shoutcastText =
					radio.getString(trackInfo.streamStatus != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + lineSeparator +
							radio.getString(R.string.metadata_current_listeners,
									Integer.valueOf(trackInfo.currentListeners),
									Integer.valueOf(trackInfo.uniqueListeners)) + lineSeparator +
							radio.getString(R.string.metadata_peak_listeners,
									Integer.valueOf(trackInfo.peakListeners)) + lineSeparator +
							radio.getString(R.string.metadata_max_listeners,
									Integer.valueOf(trackInfo.maxListeners)) + lineSeparator +
							radio.getString(R.string.metadata_bitrate,
									Integer.valueOf(trackInfo.bitrate));
		} else {
			radio.trackInfoTitle = audioItem.title;
			shoutcastText = "";
		}
		radio.trackInfoShoutcast = shoutcastText;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoDescription = audioItem.description;
	}

	/**
	 * On connect it takes the service from ServiceBinder.serviceRef, refreshes the controls,
	 * reconciles playlists and runs any pending autoplay. A different non-empty playlist already
	 * in the service is left in place.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder binder) {
			ServiceBinder playBinder = (ServiceBinder) binder;
			audioService = (AudioService) playBinder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink(Radio173220.this);
			}

			// An empty service receives this playlist. If the service already holds the same list,
			// the activity adopts the service's object instead, so the rows show its current index
			// and state.
			if (playlist != null && audioService != null) {
				final Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist == null ||
						playingPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(playingPlaylist)) {
					playlist = playingPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playingPlaylist);
					}
				}
				// Autoplay is allowed when the service is stopped, or paused on a different list;
				// a session paused on this same playlist is therefore not restarted when the
				// screen reopens.
				final boolean canAutoPlay = audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				// An explicit track from the launch intent wins over the plain start at track 0;
				// both requests are cleared after one attempt whether or not playback began.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						Radio173220.this.playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						Radio173220.this.playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * True only with a service and a playlist for which isSamePlaylist matches the service's
	 * current list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private AudioService audioService;

	private boolean retainingInstance;
	protected RecyclerView recyclerView;

	/**
	 * On connect it switches the cache service to audio_cache.dat and then merges the entries of
	 * Radio173220_cache.dat, in that order.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName cn, IBinder binder) {
			ServiceBinder cacheBinder = (ServiceBinder) binder;
			audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio173220_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName cn) {
			cacheBound = false;
			pendingCacheTask = null;
		}
	};
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	private MenuItem refreshItem;
	private boolean refreshAnimating;
	private boolean needRefresh;

	/**
	 * Each tick shows the time text if it was hidden and hides it if it was shown, using
	 * blinkVisible as the toggle.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second, moving the seek bar and time text and showing
	 * 0:00 for position -1. It reposts itself only while the service is playing, so the chain ends
	 * on pause or stop; onStop removes it from both views it can be posted on.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(
								progressRunnable,
								1000L);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressRunnable,
								1000L);
					}
				}
			}
		}
	};

	/**
	 * Records the text in statusText before touching the view, so the value is kept even when the
	 * title view is not found.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * A null URL returns false, so an item without a URL is treated like a failed one and no
	 * stream query starts.
	 */
	private boolean isDifferentFromLastBad(final String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173220_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return (parentChecker.isReachable(this, "material"));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
	 * If permission is now granted, the stored request resumes through setAsSound; otherwise the
	 * pending values are cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 &&
						pendingItemIndex != -1) {
					setAsSound(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dispatches the control buttons by view id; a null view is ignored.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				// The displayed playlist is handed to the service before the play intent, which
				// carries the list's current index, or 0 when there is no list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// With this playlist playing, previous and next go to the service; otherwise only the
			// local current index moves and the list is redrawn, without starting playback.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
			// the two.
			Playlist.ShuffleMode shuffleMode = getPlaybackMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF; a missing playlist or null mode
			// counts as OFF, so the first tap then selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Negative positions are ignored; any other position plays through playTrack.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id the playlist position, which
	 * onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only with telephony), 2
	 * notification, 3 alarm and 4 share, each gated by its enabled flag; an invalid position adds
	 * nothing.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position,
						Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position,
						Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position,
						Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position,
						Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes the item id as a playlist position and the group id as the action. Every case that
	 * ends in break reaches the final return true, so only the default case and an item id of -1
	 * defer to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;

		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == 6) {
			/* Track info */
			if (playlist != null) {
				audioItem = playlist.getItem(position);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					// Dialog 3 is the progress dialog; preparing it in onPrepareDialog starts the
					// query for trackInfoItem.
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
			// Groups 1 to 3 need write-settings permission; without it the request is stored and
			// the system settings screen opened, and onActivityResult resumes it.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAsSound(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
					return true;
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSound(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
					return true;
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSound(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
					return true;
				}
				break;

			case 4: {
				Intent shareIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// An item that yields no text is shared as listening_to with the app
							// name.
							String nowPlaying = buildNowPlayingText(audioItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppInfo.getAppName(this, fallbackColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			}

			case 11: {
				/* Download, then play */
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Play after download goes through a PendingIntent carrying the playlist
						// id, the manager prefix and a load intent, so the service can restore
						// this playlist. Each PendingIntent gets its own code from
						// IdGenerator.next() so they do not replace each other.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
								Radio173220_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
						}
						Intent loadIntent = Radio173220_PlaylistManager.createLoadIntent(this,
								"Radio173220_playlist.json");
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// With the cache service bound the download starts directly; otherwise a
						// DOWNLOAD intent carries the URI, the autoplay flag and the PendingIntent
						// to the service.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				break;
			}

			case 12: {
				/* Download without autoplay */
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY",
									false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			}

			case 13:
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;

			// Groups 14 and 15 both play the selected row.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			// Pause and stop apply only when this position is the current item of the list the
			// service is playing; otherwise nothing is sent.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						return true;
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						return true;
					}
				}
				break;

			// For the current item of the playing list the service position is reset along with
			// the cached progress; for any other item only the cached progress is zeroed, which
			// requires the cache service.
			case 18:
				if (audioService != null && playlist != null) {
					boolean didSomething = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.
									setProgress(playlist.getUri(position), 0);
						}
						didSomething = true;
					} else if (audioCacheService != null) {
						audioCacheService.
								setProgress(playlist.getUri(position), 0);
						didSomething = true;
					}
					if (didSomething) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173220_activity_title);

		// The controls layout is inflated into the music_controls stub; with View.NO_ID the
		// inflated view keeps the id from its own layout, and a failed inflation hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) stopButton.setOnClickListener(this);

		(recyclerView = (RecyclerView) findViewById(R.id.recycler)).setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;
		// Resolved once; a value already set is kept.
		if (fallbackColor == -1) {
			fallbackColor = AppInfo.getAccentColor(this);
		}
		// Restores dialog text, the pending query, the title and the refresh flags; a non-null
		// GettingTrackInfo item means a query was running when the activity was destroyed.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = this.trackInfoItem != null;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.refreshAnimating =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefresh =
					savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// Read only on a fresh create, so recreation after a rotation does not replay the
			// requested track.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh launch not coming from a notification autoplays track 0 once service and
		// playlist are both ready.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// With the manager idle, an expandable list is loaded from its saved JSON with a maximum
		// age of 86,400,000 ms (24 × 60 × 60 × 1000, one day), or 0 when a track info dialog or
		// query is being restored. A non-expandable list is built at once.
		if (!Radio173220_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this,
							R.array.Radio173220_track_types,
							R.array.Radio173220_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				long maxAge = !showingTrackInfo && !gettingTrackInfo ?
						86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				/* Otherwise, create and populate a new playlist */
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173220/radio_playlist_620622_614544_173220";
				Playlist.PlaylistExpander populated =
						expander.fromResources(this, R.array.Radio173220_track_files,
								R.array.Radio173220_track_titles,
								R.array.Radio173220_track_descriptions,
								R.array.Radio173220_track_types);
				populated.expandMode = Playlist.ExpandMode.AUTOMATIC;
				populated.shuffleMode = getPlaybackMode();
				populated.repeatMode = Playlist.RepeatMode.OFF;
				populated.ownerClassName = getClass().getName();
				playlist = populated.build();
				updateAdapter();
			}
		} else {
			// With the manager busy, its result arrives as a broadcast once onStart registers the
			// receiver; only a fresh create recomputes the expandable flag, and an expansion in
			// progress starts the refresh animation.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Radio173220_track_types,
								R.array.Radio173220_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio173220_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarTheme derive the text color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialog 2 shows the track details and clears showingTrackInfo when closed. Dialog 3 is the
	 * progress dialog; cancelling it cancels the running query, forgets the item and removes the
	 * dialog so it is rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.
						Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).
						create();

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							Radio173220.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
		}

		return super.onCreateDialog(id);
	}

	/**
	 * The refresh item is kept only when the playlist needs refreshing; if an animation was
	 * requested before this menu existed, startRefreshAnimation now finds refreshItem and starts
	 * it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimating) {
				/* The refresh item was not ready when the refresh started */
				startRefreshAnimation();
			}
		} else {
			/* The playlist is not expandable; remove the refresh item */
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any unfinished track info query and drops the item and service references before the
	 * superclass tears down.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				/* Do this while the list still exists */
				saveListState();
				// The expanded list later comes back through updateAdapter, which scrolls to the
				// listIndex saved just above.
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;

			case R.id.share:
				AudioItem audioItem;
				Intent shareIntent;
				String nowPlaying = "";
				// While the service is active the share text is the service's now-playing title in
				// listening_to, unless it equals no_track, followed by a space and the URI of a
				// remote item. Otherwise the playlist's current item is used, and with no text at
				// all the app name.
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0) {
						if (!nowPlayingText.equals(getString(R.string.no_track))) {
							nowPlaying = getString(R.string.listening_to, nowPlayingText);
						}
					}
					audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					audioItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(audioItem);
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							AppInfo.getAppName(this, fallbackColor));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Saves scroll position, player state and current track to preferences each time the screen
	 * pauses.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section of dialog 2 is shown with its text, or hidden together with its label and
		// divider when the field is null or empty; the title falls back to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				View labelView, lineView;

				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle : getString(R.string.track_has_no_title));
				}
				labelView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				labelView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (labelView != null) labelView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted to the view's queue, restoring trackInfoScrollY
							// after the description text has been set.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (labelView != null) labelView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 picks a query by item type. A live stream uses StreamInfoTask2 unless its
			// URL equals lastBadUrl, which shows empty details at once. An asset is read from the
			// app's assets under the playlist folder, e.g. folder "radio" and URI "a.mp3" open
			// "radio/a.mp3". Any other item uses StreamInfoTask on its URI.
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (isDifferentFromLastBad(audioItem.uri)) {
						trackInfoItem = audioItem;
						TrackInfoTask.FailureListener streamCallbacks =
								new Radio173220.DownloadListener(this, audioItem);
						StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamCallbacks);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String [] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, TrackInfo2.empty());
					return;
				}
				trackInfoItem = audioItem;
				TrackInfoTask.FailureListener callbacks =
						new Radio173220.TrackInfoListener(this, audioItem);
				if (audioItem.isAsset()) {
					MetadataTask metadataTask = new MetadataTask(callbacks);
					trackInfoTask = metadataTask;
					try {
						String url = audioItem.uri;
						String folderName = playlist != null ? playlist.folder : null;
						if (folderName != null && !"".equals(folderName)) {
							url = (folderName + "/" + url);
						}
						metadataTask.execute(
								new AssetFileDescriptor[] { getAssets().openFd(url) }
						);
					} catch (IOException e) {
						// If the asset cannot be opened the query is abandoned and empty details
						// are shown through a posted TrackInfoFallback.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Radio173220.TrackInfoFallback(this, audioItem));
						}
					}
					return;
				}
				StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
				trackInfoTask = streamInfoTask;
				streamInfoTask.execute(new String [] { audioItem.uri });
			} else {
				// Without an item the progress dialog is removed through a posted
				// TrackInfoMissing.
				if (handler != null) {
					handler.post(new Radio173220.TrackInfoMissing(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the ones setAsSound uses; a grant sets the stored item as that sound type.
	 * The pending values are cleared afterwards whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable list the manager's status is checked on return: after an expansion the
	 * list is expanded again, after a save it is reloaded with the one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus playlistStatus =
					Radio173220_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view only while dialog 2 is showing;
	 * otherwise TrackInfoScrollY is not written.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadUrl);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		bundle.putBoolean("NeedRefreshAction", needRefresh);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service once, with a START intent carrying player type 3, and registers each
	 * receiver only if it is not registered yet; onStop nulls them, so every start registers a
	 * fresh set. Ends by refreshing the controls from a service that may already be bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
			bindService(intent, playServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			final IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter =
					new IntentFilter("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * The playlist is saved only for an expandable list and only while the manager is not loading
	 * or expanding. Then the cache task is cancelled, the service unbound, the receivers
	 * unregistered and the progress chain and blinking stopped; titleView and seekBar are cleared
	 * so the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio173220_PlaylistManager.isLoadingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			unbindService(playServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		stopBlink(this);
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressRunnable);
		}

		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; list scroll and track state go to
	 * getPreferences instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * A toolbar color of -1 leaves the controls background as it is; the text color goes to
	 * applyToolbarTheme, where -1 means derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor,
										int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout =
					(LinearLayout) findViewById(
							R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	private String buildNowPlayingText(AudioItem audioItem) {
		// Builds "title (artist, album, year)" from the parts present, adds the URL when
		// shareable, then wraps the result in listening_to. Title "Song", no artist, album "Live",
		// year "1999" give "Song (Live, 1999)". Without a title, only the URL is used. With
		// neither, the result is empty.
		String nowPlaying = "";
		if (audioItem != null) {
			String track = audioItem.title;
			if (track != null && track.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					track += " (";
					if (haveArtist) {
						track += artist;
						if (haveAlbum) {
							track += ", " + album;
						}
						if (haveYear) {
							track += ", " + year;
						}
					} else if (haveAlbum) {
						track += album;
						if (haveYear) {
							track += ", " + year;
						}
					} else {
						if (haveYear) {
							track += year;
						}
					}
					track += ")";
				}
				if (audioItem.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += audioItem.uri;
				}
				nowPlaying = track;
			} else {
				if (audioItem.uri != null && audioItem.uri.length() > 0) {
					nowPlaying = audioItem.uri;
				}
			}
		}

		if (nowPlaying.length() > 0) {
			nowPlaying = getString(R.string.listening_to, nowPlaying);
		}

		return nowPlaying;
	}

	/**
	 * Stores the request, then asks for confirmation; OK opens the system write-settings screen
	 * for this package with request code 50, handled in onActivityResult, while the negative
	 * button or cancel clears the stored request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
								startActivityForResult(intent, 50);
								break;

							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons, so callers switch on the button id; cancelListener handles
	 * back presses and outside touches.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create().
				show();
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE. If the system advises an explanation, a confirmation dialog
	 * precedes the request; otherwise the request goes out directly. Either way the request code
	 * is the sound type, so onRequestPermissionsResult knows which type to set. With permission
	 * already granted the sound is set at once and the pending values cleared.
	 */
	private void setAsSound(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio173220.this,
												new String [] {
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else{
				ActivityCompat.requestPermissions(this,
						new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setTrackAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setTrackAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setTrackAs(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
	 * only the three types used in setAsSound may be passed.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {
		String typeLabel = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeLabel = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return typeLabel;
	}

	/**
	 * The saved PLAYLIST_MODE wins; without it the mode of the shown playlist, then of the
	 * service, then SEQUENTIAL is used. valueOf throws if the saved name is not a ShuffleMode
	 * constant, and the playlist's own mode is returned even if it is null.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ?
				preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				return(playlist.shuffleMode);
			}

			if (audioService != null) {
				return(audioService.getShuffleMode());
			}

			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index with an
	 * item, not a live stream, and telephony when setting a ringtone. Each failure shows a toast
	 * and stops; success passes item, folder and type to SetRingtoneService.
	 */
	private void setTrackAs(int itemIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(itemIndex)) {
				audioItem = playlist.getItem(itemIndex);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
									getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() &&
						ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Before Android M (API 23) writing system settings needs no runtime grant, so true is
	 * returned.
	 */
	private boolean canWriteSettings() {
		boolean result;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise any phone type other than
	 * PHONE_TYPE_NONE does.
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm == null) {
			result = true;
		} else {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist, then persists it as
	 * PLAYLIST_MODE, which getPlaybackMode reads first. A toast appears only for a non-empty
	 * message; menu choices pass null.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the mode on the service and the shown playlist and persists its name under REPEAT_MODE;
	 * as with shuffle, a null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so quick taps replace its text instead of queueing new messages.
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

	/* A text color of -1 means: derive it from the toolbar theme */
	private void applyToolbarTheme(int textColor) {
		// Without the toolbar_theme attribute, -1 leaves textColor at its previous value.
		// accentColor starts as the text color and takes the theme's accent when a theme exists;
		// the play, pause and stop icons are tinted with SRC_IN and both labels recolored.
		if (textColor == -1) {
			final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				textColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		accentColor = this.textColor;
		final int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.
					setColorFilter(this.textColor,
							PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.
					setColorFilter(this.textColor,
							PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(this.textColor);

		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.
					setColorFilter(this.textColor,
							PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Starts the blink timer; stopBlink ends it and restores the time text.
	 */
	static void startBlink(Radio173220 activity) {
		if (activity.blinkHelper != null) {
			activity.blinkHelper.start();
		}
	}

	/**
	 * False without a cache service or with a null or empty file name; otherwise checks that the
	 * path the cache service gives for that name exists.
	 */
	static boolean isCachedOnDisk(Radio173220 activity, final String fileName) {
		return activity.audioCacheService != null &&
				fileName != null && fileName.length() > 0 &&
				new File(activity.audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Makes targetPlaylist the service's list while keeping the service's position. If isEqualTo
	 * fails for the shown playlist, the service's list must still be the same playlist as the
	 * target, or nothing happens. The index comes from the service's list when its item there
	 * matches the playing item, else from the target by item and then by URI; e.g. a playing URI
	 * found at position 4 of the target makes 4 current.
	 */
	static void syncPlaylist(Radio173220 activity, Playlist targetPlaylist) {
		if (activity.audioService != null && targetPlaylist != null) {
			final Playlist otherPlaylist = activity.audioService.getPlaylist();
			if (otherPlaylist != null) {
				Playlist.prepare();
				if (!otherPlaylist.isEqualTo(activity.playlist)) {
					if (!otherPlaylist.isSamePlaylist(targetPlaylist)) {
						return;
					}
					int index = otherPlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(otherPlaylist.getItem(index),
									activity.audioService.getCurrentItem())) {
						AudioItem playingItem =
								activity.audioService.getCurrentItem();
						if (playingItem != null) {
							index = targetPlaylist.indexOf(playingItem);
							if (index == -1) {
								index = targetPlaylist.indexOfUri(
										playingItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the target's current index unchanged;
					// the player state is copied either way.
					if (targetPlaylist.isValidIndex(index)) {
						targetPlaylist.setCurrentIndex(index);
					}
				}
				targetPlaylist.playerState =
						activity.audioService.getState();
			}
			// A service without any playlist also receives the target here.
			activity.audioService.setPlaylist(targetPlaylist);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * Sets the current index, then plays only when the adapter has an item at that position and a
	 * service is present. The play intent carries the index but no PLAYER_TYPE extra. titleView is
	 * nulled so updatePlaybackUi refreshes the title; without a bound connection the same intent
	 * is used to bind again.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter on first use or swaps the playlist into the existing one, then scrolls
	 * to the saved listIndex. With both playlist and service present it runs a pending autoplay
	 * under the same rule as onServiceConnected: stopped, or paused on a different list.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new AudioListAdapter(this,
							this, this,
							playlist, R.layout.audio_list_row_radio173220));
		} else {
			AudioListAdapter adapter =
					(AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean isVisibleAndPlaying;
			final Playlist playingPlaylist = audioService.getPlaylist();
			isVisibleAndPlaying = playlist.isSamePlaylist(playingPlaylist);
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isVisibleAndPlaying)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean isVisibleAndPlaying;
			final Playlist playingPlaylist = audioService.getPlaylist();
			isVisibleAndPlaying = playlist.isSamePlaylist(playingPlaylist);
			if (audioService.isStopped() ||
					(audioService.isPaused() && !isVisibleAndPlaying)) {
				playTrack(0);
			}
		} else {
			return;
		}
		// Reached after either autoplay branch, so a handled explicit track also cancels the
		// track-0 request.
		autoPlayPending = false;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible and -1 comes back, plus
	 * the playlist's player state and current index; updateAdapter reads listIndex back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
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
	 * Seeds the manager with a playlist built from the path and playback settings, then asks it to
	 * expand the four resource arrays and save the result to the JSON file. The reply comes as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and either stops the animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio173220_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173220/radio_playlist_620622_614544_173220";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaybackMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio173220_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio173220_track_files);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio173220_track_titles);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio173220_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio173220_track_types);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
				"Radio173220_playlist.json");
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON file with the given maximum age; the reply is
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter leading to expansion.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent loadIntent =
				new Intent("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.action.LOAD", null,
						this, Radio173220_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
				"Radio173220_playlist.json");
		loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Hands the current playlist to the manager through its static slot before starting the save;
	 * the reply is PLAYLIST_SAVED, which needs no action.
	 */
	private void savePlaylist() {
		Intent saveIntent =
				new Intent("com.mivorio.dev614544.app620622.Radio173220.PlaylistManager.action.SAVE", null,
						this, Radio173220_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
				"Radio173220_playlist.json");
		Radio173220_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		String type = "Radio";
		return type.toLowerCase() + "_event";
	}

	/* If the refresh item doesn't exist yet, remember to start once it does */
	private void startRefreshAnimation() {
		// refreshAnimating means a start is still owed, not that the animation runs: it is false
		// once the action view is expanded and true while the menu item does not exist, which
		// onCreateOptionsMenu checks.
		boolean startWhenReady;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		refreshAnimating = startWhenReady;
	}

	/**
	 * Collapses the action view if it exists and drops any owed start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimating = false;
	}

	/**
	 * Clears the query fields at once, then on the handler removes progress dialog 3, fills the
	 * fields, resets the scroll and shows dialog 2. Empty details record the item's URL in
	 * lastBadUrl, which the live-stream path of onPrepareDialog checks before querying again.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					Radio173220.this.removeDialog(3);
					populateTrackInfo(Radio173220.this,
							item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						lastBadUrl = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Forgets the finished query and its item, as showTrackInfo does.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The info dialog opens scrolled to its top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog, so the next showDialog builds its views from the fields.
	 */
	void refreshTrackInfoViews() {
		removeDialog(2);
	}

	/**
	 * Posted when an asset cannot be opened; shows the item with empty details.
	 */
	final class TrackInfoFallback implements Runnable {
		private Radio173220 radio;
		private AudioItem item;

		public TrackInfoFallback(Radio173220 context, AudioItem audioItem) {
			radio = context;
			item = audioItem;
		}

		@Override
		public void run() {
			radio.showTrackInfo(item, TrackInfo2.empty());
		}
	}

	/**
	 * Posted when dialog 3 is prepared without an item, and removes it.
	 */
	final class TrackInfoMissing implements Runnable {
		private Radio173220 radio;

		public TrackInfoMissing(Radio173220 context) {
			radio = context;
		}

		@Override
		public void run() {
			radio.removeDialog(3);
		}
	}

	/* Receives the metadata of a live stream */
	final class DownloadListener implements TrackInfoTask.FailureListener {
		private Radio173220 radio;
		private AudioItem item;

		public DownloadListener(Radio173220 context, AudioItem audioItem) {
			radio = context;
			item = audioItem;
		}

		@Override
		public void onTrackInfo(TrackInfo2 trackInfo) {
			radio.showTrackInfo(item, trackInfo);
		}

		@Override
		public void onTrackInfoFailed() {
			/* Don't query this stream again */
			radio.lastBadUrl = item.uri;
			// showTrackInfo sets lastBadUrl to the same URL again in its own handler run, since
			// the details passed are empty.
			radio.showTrackInfo(item, TrackInfo2.empty());
		}
	}
}
