/*
 * Drives a radio-style audio list screen. It shows a playlist in a RecyclerView, plays tracks
 * through a bound AudioService, tracks downloads through AudioCacheService, and keeps the
 * on-screen controls in step with local broadcasts. onCreate either builds the playlist straight
 * from resource arrays or asks Radio173191_PlaylistManager to load or expand it. That result comes
 * back to PlaylistManagerReceiver, which swaps the shared playlist field and pushes it to the
 * service. onStart binds the playback service and registers three receivers that onStop
 * unregisters, so UI updates only arrive between those calls. Context menu actions are chosen by
 * group id, with the track position as item id, and track info flows from a progress dialog
 * through a background lookup task to showTrackInfo and the info dialog.
 */
package com.mivorio.dev614544.app620622;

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
import android.text.format.DateUtils;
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
 * Listens for clicks on the transport and mode buttons, and for row taps and row context menus
 * forwarded by AudioListAdapter, which refreshAdapter builds with this activity passed in.
 */
public class Radio173191 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Ids passed to showDialog. DIALOG_TRACK_INFO shows a lookup result. DIALOG_GETTING_TRACK_INFO
	 * is the progress dialog whose prepare step starts the lookup.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound action.
	 */
	private static final int REQUEST_SYSTEM_WRITE_SETTINGS = 50;

	/**
	 * Track info dialog contents: fillTrackInfo writes them and onPrepareDialog reads them.
	 * onSaveInstanceState and onCreate carry them across recreation, so an open dialog comes back
	 * with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is pending; the progress dialog's prepare step starts a task for it.
	 * It is saved as GettingTrackInfo and restored in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task. onDestroy and cancelling the progress dialog cancel it, and
	 * showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask currentTask;
	/**
	 * URL whose stream lookup last failed with a no-status-page or HTTP error; differsFromLastBad
	 * compares against it so that URL is not queried again. volatile makes a write on any thread
	 * visible to later reads on the UI thread.
	 */
	volatile String lastBadHtml;

	private int toolbarColor;
	private String statusText;
	private boolean playlistExpandable;
	/**
	 * Set in onCreate only on a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected or refreshAdapter first finds the service and playlist ready clears it,
	 * so track 0 autoplays at most once per instance.
	 */
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private MenuItem refreshMenuItem;
	/**
	 * Asks for the refresh spinner while the menu item does not exist yet; onCreateOptionsMenu
	 * applies it once refreshMenuItem is found.
	 */
	private boolean progressWanted;
	private Playlist playlist;
	private MetadataTask2 cacheHandle;
	private SeekBar seekBar;
	private TextView trackTitleView;

	private ImageButton stopButton;
	private TextView currentTimeView;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask metadataTask;
	private View trackInfoView;


	private Toast toast = null;
	/**
	 * -1 marks the accent colour as not yet looked up. onCreate resolves it once, and the share
	 * text passes it to AppInfo.getAppName.
	 */
	private int accentColor = -1;
	/**
	 * Tint and contrast colours for the control bar; applyToolbarColors replaces both.
	 */
	private int currentColor = 0xdfffffff;
	private int contrastColor = 0xdfffffff;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none. It is
	 * read only on a fresh create and reset to -1 after its one use.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Sound action and row waiting on a permission step, -1 each when nothing is pending.
	 * handleStoragePermission and requestWriteSettingsPermission set them; the result handlers and
	 * dialog dismissals reset both.
	 */
	private int pendingItemIndex = -1;
	/**
	 * serviceBinding is set before bindService, so onStart does not bind twice while a connection
	 * is in flight. onStop unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean showingTrackInfo;
	private boolean refreshNeeded;
	/**
	 * Switch context menu entries on or off; by default, share is the only one of these four that
	 * is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private int pendingRequestCode = -1;
	/**
	 * Visibility phase the blinker toggles for the elapsed-time view.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that creates the activity; task callbacks post dialog changes through
	 * it.
	 */
	private final Handler handler = new Handler();

	/** Toggles the elapsed time view on and off, used while playback is paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick sets the view from the current phase and then flips it, so the view
			// alternates between shown and hidden; stopBlinking forces it back to visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton pauseButton;

	private ImageButton playButton;
	private static boolean enabledByDefault = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * Display rotation at creation, or -1 if no default display was found.
	 */
	private int initialRotation = -1;

	/**
	 * Ticker for the elapsed time. It reads the service position, shows it on the seek bar and the
	 * time text, and re-posts itself every 1000 ms only while the service reports playing, so it
	 * lapses on its own after pause or stop. A position of -1 shows 0:00. With no seek bar it
	 * posts on currentTimeView instead, and onStop removes it from both views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if(seekPos != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}

	};

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts between onStart and onStop.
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

	/**
	 * Takes the results of the LOAD and EXPAND requests sent to Radio173191_PlaylistManager. The
	 * loaded list itself is read from the manager's static current playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: true when the service has no
				// playlist or holds this same list. Only then is the new list pushed into the
				// service.
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Every load restarts with repeat OFF, while shuffle comes from the saved
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist tempList = Radio173191_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setPlaylistFromLoaded(playlist);
					refreshAdapter();
					// The loaded list is written back to the playlist file. The expanded branch
					// below skips this because expandPlaylist asks the manager to save after
					// expanding.
					savePlaylistFile();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// If this list is paused in the service, the elapsed time starts blinking
					// again after the reload.
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist is loaded, the list is expanded again from its resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode playlistMode = getPlaylistMode();

				Playlist tempList = Radio173191_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					setPlaylistFromLoaded(playlist);
					refreshAdapter();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager returned no list, so the spinner goes away after any
				// expand broadcast.
				hideRefreshProgress();
			} else if ("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				// valueOf throws IllegalArgumentException if the extra names no PlaylistStatus; a
				// missing extra skips the switch.
				PlaylistStatus playlistStatus = statusString != null ? PlaylistStatus.valueOf(statusString) : null;
				if (playlistStatus != null) {
					switch (playlistStatus) {
					// Load and save errors leave the screen as it is; only an expand error clears
					// the spinner.
					case ERROR_LOADING:
					case ERROR_SAVING: {
						return;
					}

					case ERROR_EXPANDING: {
						hideRefreshProgress();
						return;
					}

					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Follows AudioService broadcasts. Every broadcast is dropped unless the service's playlist is
	 * this screen's list, so another screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {

		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
				// The STATE extra must hold a PlaybackState name; valueOf throws on null or
				// unknown text.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Playing:
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();

					// On stop the title is blanked, except when it already shows the no_track
					// text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				// Preparing shows the service's now-playing text and resets progress to 0:00
				// before playback starts.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}
				// Every state change redraws the rows so they reflect the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0.
					int seekPos = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}

			} else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				// Example: an empty or null text becomes the no_track string. A non-empty text
				// that arrives while the service is stopped and the title is not no_track becomes
				// empty, so a stopped player shows a blank title.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					status = "";
				}
				setTrackTitle(status);

			} else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
				// A missing message leaves the title unchanged.
				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}


		}

	}

	/**
	 * Reconciles the cache record of every playlist row with the files on disk and with playback
	 * status, off the UI thread. doInBackground reports whether any record changed, and
	 * onPostExecute redraws the list only then and only if the task was not cancelled. It reads
	 * all state through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio173191 activity;

		public CacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... args) {
			Radio173191 activity = this.activity;
			boolean refresh = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Both checks are taken once per pass, not once per row.
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean restartQueued = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// isCurrent only counts when playlistPlaying is true, so the empty placeholder
					// used while another list plays never marks a row current.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					// Cancellation stops the pass between rows.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						boolean isCurrent = item.matches(currentItem);
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								// When storage is not available, storageAvailable is false and a
								// cached file is treated as missing, so its cached flag is
								// dropped.
								boolean cacheOnDisk = storageAvailable
										&& activity.isCachedFileOnDisk(cacheItem.fileName);
								if (!cacheOnDisk) {
									activity.audioCacheService.setCached(uri, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheOnDisk = storageAvailable
										&& activity.isCachedFileOnDisk(cacheItem.fileName);
								if (cacheOnDisk) {
									activity.audioCacheService.setCached(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// Queued downloads are restarted only when downloading is allowed, and
							// only for downloadable items that are not live streams.
							if (restartQueued && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.downloadFile(item.uri);
								}
							} else if ((status == CacheItem.CacheState.PLAYING
									|| status == CacheItem.CacheState.STREAMING)
									&& (!playlistPlaying || !isCurrent)) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								refresh = true;
							}
						}
						// The current row takes its status from the service: STREAMING or PLAYING
						// while playing, PAUSED while paused. Any other state leaves the record
						// alone.
						if (playlistPlaying && isCurrent)  {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								refresh = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								refresh = true;
							}
						}
					}
				} else {
					// With no playback service only the on-disk checks run, and no status is
					// changed from playback.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount  && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						if (activity.audioCacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);
							if (cacheItem.cached) {
								boolean cacheOnDisk = storageAvailable
										&& activity.isCachedFileOnDisk(cacheItem.fileName);
								if (!cacheOnDisk) {
									activity.audioCacheService.setCached(uri, false);
									refresh = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean cacheOnDisk = storageAvailable
										&& activity.isCachedFileOnDisk(cacheItem.fileName);
								if (cacheOnDisk) {
									activity.audioCacheService.setCached(uri, true);
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
								}
								refresh = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(refresh);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean refresh) {
			// A pass that changed nothing, or was cancelled, leaves the list untouched.
			if (!isCancelled() && refresh) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	/**
	 * Completes the bind started in onStart or playTrack. It takes the service from the binder's
	 * serviceRef, reconciles the two playlists and runs any pending autoplay.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null) {
				if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist tempList = audioService.getPlaylist();
				// A service that already holds a non-empty list keeps it. When that list is this
				// same playlist, the screen adopts the service's instance, so both share one
				// current index. A service with no list, or an empty one, is given this screen's
				// list.
				if (tempList != null && tempList.size() != 0) {
					if (playlist.isSamePlaylist(tempList)) {
						playlist = tempList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(tempList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so idle means stopped, or paused on a different list.
				// Example: paused on this list gives idle false, so autoplay leaves the paused
				// track alone.
				boolean idle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				// An explicit AutoPlayTrack wins over autoPlayOnStart. Both requests are cleared
				// whether or not playback started, so each fires at most once.
				if (autoPlayTrack >= 0) {
					if (idle) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (idle) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}

	};

	private boolean cacheBound;
	/**
	 * Cache service connection. On connect it calls switchFile with the shared cache file name and
	 * then loadAndMerge with this screen's own file, in that order. Disconnect clears the bound
	 * flag and cacheHandle.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio173191_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Builds the controls, restores saved state, reads autoplay requests from the intent and
	 * obtains the playlist. Binding to playback is left to onStart; until the service connects,
	 * autoplay requests only sit in fields.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio173191_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The control bar is inflated into the music_controls stub; View.NO_ID makes the inflated
		// root keep the id from its own layout.
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up once and cached; a layout without one of them simply gets no
		// listener for it.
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
		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}
		boolean trackInfoPending;
		// Keys here must match those written in onSaveInstanceState, including the LastBad7Html
		// spelling.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved pending lookup counts as a track info dialog in progress, which makes the
			// playlist load below use a max age of 0.
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The title view is refreshed from the saved status text before any broadcast arrives.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// Read only on a fresh create, so a recreation after rotation does not request the
			// same track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Example: a first launch from the launcher gives true; a launch with fromNotification
		// true, or any recreation, gives false.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is loaded from its saved JSON file. The
		// max age is normally DateUtils.DAY_IN_MILLIS (86,400,000 ms) and 0 while track info is
		// showing or pending. A playlist that is not expandable is built right here from the four
		// resource arrays.
		if (!Radio173191_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio173191_track_types,
					R.array.Radio173191_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173191/radio_playlist_620622_614544_173191";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio173191_track_files,
						R.array.Radio173191_track_titles,
						R.array.Radio173191_track_descriptions,
						R.array.Radio173191_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio173191_track_types,
						R.array.Radio173191_track_files);
			}
			if (Radio173191_PlaylistManager.isExpanding(this)) {
				updateRefreshItem();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			initialRotation = defaultDisplay.getRotation();
		}
		// -1 asks applyToolbarColors for the toolbar theme's control colour until
		// onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference; unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry stores the action as its group id and the row position as its item id, and
	 * onContextItemSelected reads both back. The info entry needs a non-null item, and the
	 * ringtone entry also needs a phone radio per isGsmPhone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && isGsmPhone()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Marks the track current in the playlist, then asks the service to play it by index through a
	 * play intent. Without a service nothing is sent. An index the adapter cannot resolve returns
	 * after only moving the playlist's current index.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null  ? adapter.getItem(position) : null;

		if (item == null) {
			return;
		}

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes updateNowPlaying look it up again and rewrite
			// the title from the service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * Creates the list adapter on first use, or hands the current playlist to the existing one,
	 * and scrolls to the row saved by savePlaybackState. It then runs pending autoplay with the
	 * same idle test as onServiceConnected. With autoPlayOnStart false and no AutoPlayTrack it
	 * returns before clearing anything.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio173191));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex lives in the activity's own preferences, not in the shared AudioActivity
			// file; it is 0 when never saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/** Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list. */
	private void setPlaylistFromLoaded(Playlist newList) {
		// The index is carried over only when the service already has a playlist; with none, the
		// new list is handed over as it is.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service's list differs from this screen's list, it must at least be the
				// same playlist. Otherwise the service keeps its own list and nothing is handed
				// over.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newList)) {
						return;
					}
					// The service's current index is kept when it still points at the item the
					// service is playing. Otherwise the playing item is looked up in the new list,
					// first by identity and then by URI. Example: the service's index is 4 but the
					// playing item now sits at 6 in the new list, so the index becomes 6. No
					// playing item gives -1, and an invalid index leaves the new list's current
					// index as it was.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newList.indexOf(current);
							if (index == -1) {
								index = newList.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, which savePlaybackState
				// later writes out.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise true only if the
	 * resolved path exists.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the time view has been resolved. When it runs, it leaves the view
	 * visible, whichever phase the blinker stopped in.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily, because onStop drops it.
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173191_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Analytics type name; getEventName lowercases the same word.
		return "Radio";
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Maps a sound type to its label: 1 is ringtone, 2 is notification sound and 4 is alarm sound.
	 * Any other value throws IllegalArgumentException. The context menu's alarm group 3 is passed
	 * on as type 4.
	 */
	private String getSoundTypeName(int type) {
		int resid;
		switch (type) {
		case 1:
			resid = R.string.ringtone;
			break;

		case 2:
			resid = R.string.notification_sound;
			break;

		case 4:
			resid = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resid);
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the row
	 * resolves to an item, that the item is not a live stream, and, for ringtones, that the device
	 * has a phone radio. Each failure shows a long toast and returns, and an invalid position
	 * shows the could-not-get-item toast. On success SetRingtoneService gets the item, the
	 * playlist folder and the type; SetRingtoneReceiver listens for its broadcasts.
	 */
	private void setItemAsSound(int position, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		} else {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isGsmPhone() && ringtoneType == 1) {
						Toast.makeText(this,  R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,  Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Dispatches context menu actions by group id. Every handled group returns true, even when its
	 * preconditions fail and nothing happens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		if (menuId == -1) {
			return super.onContextItemSelected(item);
		}
		// Context menu items carry the track position as their item id and the action as their
		// group id (see onCreateItemContextMenu). An item id of -1 is not a track and goes to the
		// superclass.
		final int position = menuId;
		Intent intent;
		AudioItem audioItem;
		menuId = item.getGroupId();
		switch (menuId) {
		// Deletes the cached file, directly through a bound cache service or else by sending a
		// DELETE intent to AudioCacheService.
		case 19: {
			if (playlist != null) {
				audioItem = playlist.getItem(position);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(audioItem.uri);
				} else {
					intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI",
							audioItem.uri);
					startService(intent);
				}
			}
			return true;
		}

		// Groups 15 and 14 both start playback of the row, as a tap does.
		case 15: {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		// Cancelling a download needs a bound cache service; there is no intent route for it.
		case 13: {
			if (playlist != null && audioCacheService != null) {
				audioItem = playlist.getItem(position);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {
				audioCacheService.cancelDownload(audioItem.uri);
			}
			return true;
		}

		case 14: {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}

		// Resets the row's saved progress to 0. If the row is the current track of the list the
		// service holds, the service's position is reset too. The list redraws only when something
		// was reset.
		case 18: {
			boolean changed = false;
			boolean currentItem = false;
			if ((audioService != null)
					&& (playlist != null)) {
				currentItem = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
				if (currentItem) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					audioService.resetPosition();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
					}
					changed = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		}

		// Downloads a track and plays it when done; live streams and items that are not
		// downloadable are ignored. The play intent carries the track index, the player type, the
		// playlist id, the manager's action prefix, the title if there is one, and a pending
		// intent that reloads Radio173191_playlist.json.
		case 11: {
			if (playlist != null) {
				audioItem = playlist.getItem(position);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {
				if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
					// Each PendingIntent gets a fresh request code from IdGenerator. With flags 0,
					// a PendingIntent that differs only in extras would otherwise match an
					// existing one and keep its old extras.
					int requestCode = IdGenerator.next();
					Playlist playlist = this.playlist;
					String trackTitle = audioItem.title;

					Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
					if (playlist != null) {
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID",  playlist.id);
					}
					playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173191_PlaylistManager.getActionPrefix());
					if (trackTitle != null && !trackTitle.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", trackTitle);
					}

					Intent loadIntent = Radio173191_PlaylistManager.createLoadIntent(this, "Radio173191_playlist.json");
					playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));


					PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					// A null PendingIntent shows an error toast and starts no download.
					if (autoPlayIntent != null) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
						} else {
							intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			return true;
		}

		// Plain download with AUTOPLAY false, using the same live-stream and downloadable checks
		// as above.
		case 12: {
			if (playlist != null) {
				audioItem = playlist.getItem(position);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {
				if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()){
					if (audioCacheService != null) {
						audioCacheService.downloadFile(audioItem.uri);
					} else {
						intent = new Intent(
								"com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		}

		// Pause and stop act only on the row that is current in the list the service holds; other
		// rows are ignored.
		case 16: {
			if ((audioService != null) && (playlist != null)) {
				boolean isCurrentPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isCurrentPosition) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		}

		case 17: {
			if ((audioService != null) && (playlist != null)) {
				boolean isCurrentPosition = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				if (isCurrentPosition) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			return true;
		}

		// Groups 1, 2 and 3 (ringtone, notification, alarm) first need the write-settings grant
		// and then storage permission. The group number serves as both the pending code and the
		// permission request code, and is turned into sound type 1, 2 or 4 at the end. Disabled
		// entries do nothing.
		case 1: {
			if (ringtoneEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(1, position);
				} else {
					handleStoragePermission(1, position);
				}
			}
			return true;
		}

		case 2: {
			if (notificationEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(2, position);
				} else {
					handleStoragePermission(2, position);
				}
			}
			return true;
		}

		case 3: {
			if (alarmEnabled) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(3, position);
				} else {
					handleStoragePermission(3, position);
				}
			}
			return true;
		}

		// Shares the row as plain text; when buildNowPlayingText returns empty, the text falls
		// back to listening to the app name. With no playlist or no item, a toast is shown and
		// nothing is sent.
		case 4: {
			if (shareEnabled) {
				String nowPlayingText = null;
				intent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT,
								nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			return true;
		}

		// Stores the row as the pending item and opens the progress dialog, whose prepare step
		// starts the lookup.
		case 6: {
			if (playlist != null) {
				audioItem = playlist.getItem(position);
			} else {
				audioItem = null;
			}
			if (audioItem != null) {
				pendingItem = audioItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
			}
			return true;
		}

		}

		// Unknown group ids fall through to the superclass.
		return super.onContextItemSelected(item);
	}

	/**
	 * Keeps statusText even when the view is missing, because saved state and the stop handling
	 * compare against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Share is either forced into the toolbar with its icon or removed. The refresh item is kept
	 * only for an expandable playlist, and a spinner requested earlier through progressWanted is
	 * shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWanted) {
				updateRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Finishes through the superclass's three-argument overload, passing the inflater already
		// used here.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A SHOUTcast
	 * item also gets " " plus its URI. With no title the URI alone is used. The result is
	 * wrapped in the listening_to string, or is "" when there is neither, so callers fall back to
	 * the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowplaying = "";
		if (item != null) {
			String trackTitle = null;
			String trackArtist = null;
			String trackAlbum = null;
			String trackYear = null;
			boolean hasTitle = (item.title != null && item.title.length() > 0);
			if (hasTitle) {
				trackTitle = item.title;
				trackArtist = item.artist;
				trackAlbum = item.album;
				trackYear = item.year;
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);
				// Parentheses are added only when an artist, album or year exists. Example: album
				// B and year 2001 without an artist give Song (B, 2001); all three give Song (A,
				// B, 2001).
				if (hasArtist || hasAlbum || hasYear) {
					trackTitle += " (";
					if (hasArtist) {
						trackTitle += trackArtist;
						if (hasAlbum) {
							trackTitle += ", " + trackAlbum;
						}
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackTitle += trackAlbum;
						if (hasYear) {
							trackTitle += ", " + trackYear;
						}
					} else if (hasYear) {
						trackTitle += trackYear;
					}
					trackTitle += ")";
				}
				// For a remote item the URI is appended after a space.
				boolean isSHOUTcast = item.isRemote();
				if (isSHOUTcast) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
				nowplaying = trackTitle;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowplaying = item.uri;
				}
			}
		}
		return nowplaying.length() > 0 ? getString(R.string.listening_to, nowplaying) : "";
	}

	/**
	 * Back from the system write-settings screen: with the grant, a pending sound action moves on
	 * to the storage permission step; without it, the pending action is dropped. Any other request
	 * code only goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_SYSTEM_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					handleStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound groups from the context menu and become sound types
	 * 1, 2 and 4 for the pending row. A denied or empty result does nothing. The pending pair is
	 * cleared in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 1);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 2);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsSound(pendingItemIndex, 4);
			}
			break;
		}

		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
		return;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar buttons. Play sends the list's current index (0 without a playlist)
	 * to the service; pause and stop need a service.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int position = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
				intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only when it holds this list. Otherwise they
			// just move the local playlist's current index and redraw, without playing.
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getPreviousAction(), null,
						this,
						audioService.getClass());
				startService(intent);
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
				return;
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				intent = new Intent(audioService.getNextAction(), null,
						this,
						audioService.getClass());
				startService(intent);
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
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
			// switches to SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
			// playlist or mode counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		// -1 means no background swatch, so the control bar keeps its colour. The text colour goes
		// to applyToolbarColors, where -1 selects the theme colour.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Handles the toolbar menu. Repeat items need a playlist and fall through to the superclass
	 * without one; shuffle items work without it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.refresh: {
			// The scroll position and playback state are saved before the list is rebuilt.
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			consumed = true;
			break;

		}

		case R.id.goto_current_track:
			consumed = true;
			// The entry always answers with the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		case R.id.share:
			String nowPlayingText = "";
			Intent share = null;
			// With an active service, the text comes from its now-playing text, skipping the
			// no_track placeholder, plus the URI of a remote current item. Otherwise it comes from
			// the list's current item. If both give nothing, listening to the app name is used.
			if (audioService != null && audioService.isActive()) {
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0) {
					if (!trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
			}
			share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(share);
			consumed = true;
			break;

		case R.id.stop:
			consumed = true;
			if (audioService != null) {
				share = new Intent(audioService.getStopAction(), null,
						this,
						audioService.getClass());
				startService(share);
			}
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlaylistMode(shuffleMode, null);
			consumed = true;
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlaylistMode(shuffleMode, null);
			consumed = true;
			break;

		case R.id.repeat_mode_all:
			consumed = playlist != null;
			if (consumed) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			}
			break;

		case R.id.repeat_mode_single:
			consumed = playlist != null;
			if (consumed) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			}
			break;

		case R.id.repeat_mode_off:
			consumed = playlist != null;
			if (consumed) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			}
			break;

		}
		return consumed ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Asks Radio173191_PlaylistManager to rebuild the playlist from the resource arrays and save
	 * it to Radio173191_playlist.json. A list built with the same path, modes and owner is placed
	 * on the manager before the intent is sent. The spinner starts right away; an expanded
	 * broadcast or an expand error stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio173191_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173191/radio_playlist_620622_614544_173191";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio173191_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173191_track_files);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173191_track_titles);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173191_track_descriptions);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173191_track_types);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173191_playlist.json");
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshItem();
	}

	/**
	 * Saves the first fully visible row and the list's state each time the screen leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Play and pause are shown one at a time: pause only when playback is on and the service holds
	 * this list, play otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingCurrent = isPlaying && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Fills a dialog each time it is shown. For track info, each section (artist, album, year,
	 * stream status, description) shows its heading, rule and text only when its field is
	 * non-empty, and hides all three otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null) {
					title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistRule = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.VISIBLE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeader != null) {
						artistHeader.setVisibility(View.GONE);
					}
					if (artistRule != null) {
						artistRule.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumRule = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.VISIBLE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeader != null) {
						albumHeader.setVisibility(View.GONE);
					}
					if (albumRule != null) {
						albumRule.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearRule = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.VISIBLE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeader != null) {
						yearHeader.setVisibility(View.GONE);
					}
					if (yearRule != null) {
						yearRule.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.VISIBLE);
					}
					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeader != null) {
						shoutcastHeader.setVisibility(View.GONE);
					}
					if (shoutcastRule != null) {
						shoutcastRule.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descHeader = trackInfoView.findViewById(R.id.description_heading);
				View descRule = trackInfoView.findViewById(R.id.description_line);
				TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descHeader != null) {
						descHeader.setVisibility(View.VISIBLE);
					}
					if (descRule != null) {
						descRule.setVisibility(View.VISIBLE);
					}
					if (descText != null) {
						descText.setText(trackInfoDescription);
						descText.setVisibility(View.VISIBLE);
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Scrolled via post, so a scroll offset restored from saved state is
							// applied after the text has been laid out.
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descHeader != null) {
						descHeader.setVisibility(View.GONE);
					}
					if (descRule != null) {
						descRule.setVisibility(View.GONE);
					}
					if (descText != null) {
						descText.setVisibility(View.GONE);
					}
				}
			}
			break;

		// The progress dialog starts the lookup for pendingItem. A live stream uses
		// StreamInfoTask2 unless its URL matches lastBadHtml, in which case the info dialog opens
		// straight away with empty info. Other items read tags from an asset, and anything that is
		// not an asset goes to StreamInfoTask.
		case DIALOG_GETTING_TRACK_INFO:
			if (pendingItem != null) {
				final AudioItem item = pendingItem;
				boolean liveStream = item.type.isLiveStream();
				if (liveStream) {
					boolean uriChanged = differsFromLastBad(item.uri);
					if (uriChanged) {
						pendingItem = item;
						StreamInfoCallback callback = new StreamInfoCallback(Radio173191.this, item);
						StreamInfoTask2 task = new StreamInfoTask2(callback);
						currentTask = task;
						task.execute(new String[] {
								item.uri
						});
					} else {
						showTrackInfo(item, TrackInfo2.empty());
					}
				} else {
					pendingItem = item;
					MetadataCallback callback = new MetadataCallback(Radio173191.this, item);
					if (item.isAsset()) {
						MetadataTask metadataTask = new MetadataTask(callback);
						currentTask = metadataTask;
						try {
							String fileName = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder radio and uri a.mp3 give radio/a.mp3; a null or
							// empty folder leaves a.mp3.
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							metadataTask.execute(new AssetFileDescriptor[] {
									getAssets().openFd(path)
							});
						} catch (IOException e) {
							e.printStackTrace();
							currentTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										fillTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						currentTask = streamTask;
						streamTask.execute(new String[] {
								item.uri
						});
					}
				}
			} else if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Only an expandable playlist reacts. A manager status of EXPANDED triggers a fresh expand.
	 * SAVED reloads the file with a max age of 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. Any
	 * other status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio173191_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24L * 60 * 60 * 1000);
			}
			return;
		}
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
	 * Marks that the activity is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate. The scroll offset is read live from the open info
	 * dialog; with no dialog showing, no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWanted);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START action and registers the three receivers.
	 * serviceBinding is set before bindService, so a second onStart during binding does not bind
	 * again. Each receiver is created only while its field is null, and onStop sets it back to
	 * null after unregistering.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	/**
	 * Undoes onStart and stops background UI work. It saves an expandable playlist unless the
	 * manager is saving or expanding, cancels the cache pass, and stops the blinking and the
	 * progress ticker. It then unbinds, unregisters the receivers and drops the cached views, so
	 * the next start looks them up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (this.playlistExpandable) {
			if (!Radio173191_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		if (blinker != null) {
			blinker.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		return;
	}


	/**
	 * Tints play, pause, stop, the title and the elapsed time. A swatch of -1 takes the control
	 * colour of the toolbar theme; if that theme attribute is missing, the previous currentColor
	 * stays. contrastColor starts as currentColor and is replaced by the theme's accent when the
	 * theme exists.
	 */
	private void applyToolbarColors(int swatch) {
		if (swatch == -1) {
			int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (resid != 0) {
				swatch = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, resid));
				currentColor = swatch;
			}
		} else {
			currentColor = swatch;
		}
		contrastColor = currentColor;
		int resid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (resid != 0) {
			contrastColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), currentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(currentColor,  PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(currentColor,  PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(currentColor);
		}
		TextView elapsed = (TextView) findViewById(R.id.time_current);
		if (elapsed != null) {
			elapsed.setTextColor(currentColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(currentColor,  PorterDuff.Mode.SRC_IN);
		}
		return;
	}

	/**
	 * Second permission step: stores the pending pair, then either explains and asks, asks
	 * directly, or, if writing to storage is already granted, runs the sound action at once. The
	 * pending code doubles as the permission request code, so onRequestPermissionsResult sees 1, 2
	 * or 3.
	 */
	private void handleStoragePermission(int pendingRequestCode, int pendingItemIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio173191.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
									Radio173191.this.pendingRequestCode);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Radio173191.this.pendingRequestCode = -1;
							Radio173191.this.pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio173191.this.pendingRequestCode = -1;
						Radio173191.this.pendingItemIndex = -1;
					}
				};
				showConfirmDialog(message, confirmListener, cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
					pendingRequestCode);
			return;
		}
		// Example: code 3 (alarm) calls setItemAsSound with type 4, and the pair is cleared
		// afterwards.
		switch (pendingRequestCode) {
		case 1:
			setItemAsSound(pendingItemIndex, 1);
			break;

		case 2:
			setItemAsSound(pendingItemIndex, 2);
			break;

		case 3:
			setItemAsSound(pendingItemIndex, 4);
			break;

		default:
			break;
		}
		this.pendingRequestCode = -1;
		this.pendingItemIndex = -1;
	}

	/**
	 * First permission step: a confirm dialog whose OK opens the system write-settings screen for
	 * this package under REQUEST_SYSTEM_WRITE_SETTINGS, with the answer coming back in
	 * onActivityResult. Cancel, back or the negative button drop the pending pair.
	 */
	private void requestWriteSettingsPermission(int pendingRequestCode, int pendingItemIndex) {
		this.pendingRequestCode = pendingRequestCode;
		this.pendingItemIndex = pendingItemIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
					startActivityForResult(intent, REQUEST_SYSTEM_WRITE_SETTINGS);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					Radio173191.this.pendingRequestCode = -1;
					Radio173191.this.pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Radio173191.this.pendingRequestCode = -1;
				Radio173191.this.pendingItemIndex = -1;
			}
		};
		showConfirmDialog(message, confirmListener, cancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by its which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Below Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the answer
	 * is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Gives radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The track info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
	 * reach it, and OK or cancel clears showingTrackInfo. Cancelling the progress dialog stops the
	 * running task, forgets the pending item and removes the dialog, so the next showDialog builds
	 * a fresh one. Without a running task, the cancel does nothing more.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			};

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, listener)
			.setOnCancelListener(cancelListener)
			.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialogInterface) {
					if (currentTask != null) {
						currentTask.cancel(true);
						currentTask = null;
						pendingItem = null;
						removeDialog(Radio173191.DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;


		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * True only for a non-null URL that differs from lastBadHtml; while lastBadHtml is null, any
	 * non-null URL differs.
	 */
	private boolean differsFromLastBad(String uri) {
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Called from the lookup callbacks. The task and pending item are cleared at once, and the
	 * dialog swap is posted to the handler. There the progress dialog is removed, the fields are
	 * filled, the scroll offset is reset and the info dialog is shown.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(Radio173191.DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(Radio173191.DIALOG_TRACK_INFO);
					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * With real info, the title gains the song title after a blank line, and the stream section
	 * lists online or offline (non-zero streamStatus), current and unique listeners, peak, maximum
	 * and bitrate. With null or the empty info, only the item's title is used and the stream
	 * section stays empty. Artist, album and year are set empty here, and the description comes
	 * from the item. Example: title Jazz and song Blue give Jazz, a blank line, then Blue.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast = "";
		// The empty check compares by reference with TrackInfo2.empty().
		if (info != null && info != TrackInfo2.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcast += getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			shoutcast += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
		}

		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Reuses one Toast, changing its text, instead of making a new one per message; a null or
	 * empty message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null) {
			if (message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Applies the mode to this list and to the service's list, and saves its name under
	 * PLAYLIST_MODE in the shared AudioActivity preferences, which getPlaylistMode reads first. It
	 * then shows the message if one is given. commit writes synchronously.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
	}

	/**
	 * Same pattern for repeat, saved under REPEAT_MODE; the service is told through setRepeatMode
	 * rather than by editing its list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null) {
			if (message.length() > 0) {
				showToast(message);
			}
		}
		return;
	}

	private void setCurrentTimeText(String elapsedTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(elapsedTimeText);
		}
	}

	/**
	 * Order of preference: the saved PLAYLIST_MODE, then this list's mode, then the service's
	 * mode, then SEQUENTIAL. A saved name that is not a ShuffleMode makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
		}
		return mode != null ? mode : Playlist.ShuffleMode.SEQUENTIAL;
	}



	/**
	 * A named preferences file, so the modes are shared with any code that opens the same name,
	 * unlike getPreferences, which holds the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.mivorio.dev614544.app620622.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Saves the first fully visible row (0 when there is none), plus the list's player state and
	 * current index. playlist.playerState must be non-null here, because name() is called on it.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int current = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (current == RecyclerView.NO_POSITION) {
				current = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", current);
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
	 * True whenever the service holds this same playlist, whether it is playing, paused or
	 * stopped; false without a service or a playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			Playlist tempList = audioService.getPlaylist();
			return playlist.isSamePlaylist(tempList);
		} else {
			return false;
		}
	}


	/**
	 * maxAge is in milliseconds and goes to the manager as MAX_AGE_MILLISECS.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.action.LOAD", null,
				this,
				Radio173191_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173191_playlist.json");
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * True unless the phone type is PHONE_TYPE_NONE, so a CDMA phone counts too; without a
	 * TelephonyManager the answer is true.
	 */
	private boolean isGsmPhone() {
		boolean isGsm = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			isGsm = !(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
		}
		return isGsm;
	}

	/**
	 * The current list is placed on the manager before the SAVE intent is sent.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.action.SAVE", null,
				this,
				Radio173191_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173191_playlist.json");
		Radio173191_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/** Shows the refresh progress on the menu item, or remembers to do so once the menu exists. */
	private void updateRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWanted = false;
		} else {
			progressWanted = true;
		}
	}

	/**
	 * Clears progressWanted even without a menu item, so a later menu build does not show the
	 * spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWanted = false;
	}

	/**
	 * Refreshes the controls only when the service holds this list. The title is rewritten only
	 * when trackTitleView is null, as after playTrack or onStop. The ticker is removed before it
	 * is re-posted, so this view holds one queued tick. An inactive service shows 0:00, and in
	 * either case the buttons follow isPlaying.
	 */
	private void updateNowPlaying() {
		boolean playingCurrent = isCurrentPlaylistPlaying();
		if (playingCurrent) {
			if (audioService != null) {
				if (audioService.isActive()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying() ) {
						if (currentTimeView != null) {
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/** Hands a stream lookup's result to the screen; a permanent failure marks the URL bad. */
	static final class StreamInfoCallback implements StreamInfoTask2.DownloadListener {
		private final Radio173191 radio;
		private final AudioItem item;

		StreamInfoCallback(Radio173191 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo2 info) {
			radio.showTrackInfo(item, info);
		}

		@Override
		public void onError(String url, int code) {
			// Codes -1 and -3 mean the server has no status page, so it is not asked again.
			if (code == StreamInfoTask2.ERROR_NOT_A_STATUS_PAGE || code == StreamInfoTask2.ERROR_HTTP) {
				radio.lastBadHtml = url;
			}
		}
	}

	/** Opens the info dialog with a file's record: its tags' title as the song and its bitrate. */
	static final class MetadataCallback implements TrackInfoTask.Listener {
		private final Radio173191 radio;
		private final AudioItem item;

		MetadataCallback(Radio173191 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onTrackInfo(TrackInfo2 info) {
			radio.showTrackInfo(item, info);
		}
	}
}
