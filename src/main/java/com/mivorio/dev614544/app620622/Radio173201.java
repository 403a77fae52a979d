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

public class Radio173201 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean enabled = true;

	/**
	 * Static, so every instance of this screen shares one helper; only isParentReachable uses it
	 * here.
	 */
	private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173201_activity_title);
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
	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	/**
	 * Lower-cases the fixed word and appends a suffix, so the result is "radio_event" on every
	 * call.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Set only once the bind completes and cleared in onDestroy. Binding is asynchronous, so every
	 * user of this field checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Runs after bindService from onStart or playTrack. It adopts or hands over the playlist and
	 * then consumes any pending auto-play request.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef. The lookup can yield null, which
			// the null checks further down in this callback handle.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// The controls are brought up to date before any playlist work, so the title and time
			// reflect the service as soon as it connects.
			refreshPlaybackUi();
			// A list that is paused on this screen's playlist shows its time label blinking, just
			// as the Paused broadcast would start it.
			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null)
					blinkController.start();
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// When the service holds no list, or an empty one, it takes this screen's list
				// without auto-starting, so binding alone never starts playback.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else if (playlist.isSamePlaylist(serviceList)) {
					// When the service already plays this playlist, its instance replaces the
					// local one, so the current index and player state it tracks are what the rows
					// show.
					playlist = serviceList;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				// This is computed after the handover above, so it compares against whatever list
				// the service holds now.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				// An explicit track from the launch intent wins over the generic request. Playback
				// starts only when the service is stopped, or paused on another list. Example: the
				// service is paused on this same list, so nothing is played, yet both flags are
				// still cleared so refreshList will not try again.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. audioService keeps pointing at the old instance until
			// onDestroy.
			serviceBound = false;
		}
	};
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind that is still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Returns true when there is no TelephonyManager at all, or when its phone type is anything
	 * but NONE. Ringtone entries and ringtone setting depend on it.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
	 * entries, and the matching context actions do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the toolbar share item stays, and if so it is always
	 * shown as an action.
	 */
	private boolean shareMenuEnabled = true;

	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Registered in onStart for the two ringtone-service actions and unregistered in onStop.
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

	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Registered on the local broadcast manager from onStart to onStop for the five service
	 * actions in its filter.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about a list other than this screen's are ignored completely, so another
			// screen's playback never changes these controls.
			if (! isPlaylistPlaying())
				return;

			if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
				// valueOf needs the extra to hold an exact constant name. A missing or unknown
				// value throws instead of falling through the switch.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

				switch (state) {
					// The blink may have left the time label invisible, so stopping it is followed
					// by forcing the label visible.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && timeView != null) {
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					// The blinking time label is how a paused track shows. It runs until Playing,
					// Preparing or Stopped, or until onStop stops it.
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					}
					// A new track is being prepared, so the seek bar and time restart at zero and
					// the title comes from the service.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && timeView != null) {
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped: {
						// onStop clears seekBar, so it is looked up again here before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && timeView != null) {
							blinkController.stop();
							timeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no-track text,
						// which is kept so that message stays on screen.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					}
				}

				// Every state change redraws all rows, so the playing, paused or stopped marks in
				// the list follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 when missing. The time label is updated even
				// when no seek bar exists.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the title.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track message. A real text that arrives
				// while the service is stopped is blanked, unless the title currently shows the
				// no-track message.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
							nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title slot. A null message leaves the current title
				// unchanged.
				String message = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Reconciles cache entries for this playlist with the files on disk and the network state, and
	 * reports whether anything changed. Cached files are kept only while storage is available.
	 * Queued downloads start only while downloads are allowed. The activity field must be set
	 * before execute(), because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio173201 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				AudioService service = activity.audioService;

				if (service != null) {
					boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
					// When the service plays another list, the empty item is used so that no entry
					// of this list matches as current.
					AudioItem currentItem = isCurrentPlaylist ? service.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					// Cancellation is checked on every pass, so the cancel(true) from onStop ends
					// the walk early.
					for (int i = 0; i < len && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);

							// An entry marked cached loses that mark when its file is gone or
							// storage is unavailable. A DOWNLOADED entry is promoted to cached, or
							// reset to NONE.
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem entry = activity.audioCacheService.getItem(uri);
								if (entry.cached) {
									boolean fileUsable = storageAvailable && activity.isCachedFileAvailable(entry.fileName);
									if (! fileUsable) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileUsable = storageAvailable && activity.isCachedFileAvailable(entry.fileName);
									if (fileUsable) {
										activity.audioCacheService.setCached(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								CacheItem.CacheState cacheState = entry.state;

								// Queued entries start downloading only for downloadable items
								// that are not live streams, and only while downloads are allowed.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									// Need to download it.
									if (item.isDownloadable() && ! item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark left on an entry that is no
									// longer the service's current item is reset to STOPPED.
									if (! isCurrentPlaylist || ! isCurrent) {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current item's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state, continue
							// skips marking a change. Example: service stopped on this item, so
							// nothing is written for it.
							if (isCurrentPlaylist && isCurrent) {
								if (service.isPlaying())
									activity.audioCacheService.setStatus(uri, service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								else if (service.isPaused())
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								else
									continue;
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service, only the cached and DOWNLOADED marks are reconciled. Play
					// status is left as it is.
					int len = activity.playlist.size();
					for (int i = 0; i < len && ! isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem entry = activity.audioCacheService.getItem(uri);
								if (entry.cached) {
									boolean fileUsable = storageAvailable && activity.isCachedFileAvailable(entry.fileName);
									if (! fileUsable) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileUsable = storageAvailable && activity.isCachedFileAvailable(entry.fileName);
									if (fileUsable) {
										activity.audioCacheService.setCached(uri, true);
									}
									else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed for the raw AsyncTask signature. onPostExecute casts it back and unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// Rows are redrawn only when the task was not cancelled and at least one entry
			// changed.
			if (! isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when no cache service is bound, or the name is null or empty. Otherwise the name is
	 * resolved through the cache service and the file's existence on disk decides. It is called
	 * from CacheSyncTask's background thread.
	 */
	private boolean isCachedFileAvailable(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * When connected, the shared cache file is selected first and this screen's own cache file is
	 * loaded and merged second, in that order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchFile("audio_cache.dat");

			audioCacheService.loadAndMerge("Radio173201_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping the loader reference on disconnect keeps no metadata work tied to a service
			// that has gone.
			cacheLoader = null;
		}
	};

	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Receives the playlist manager's results. A loaded or expanded list replaces the local one
	 * and is synchronised with the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it asks whether the service
				// holds no list or the old version of this list. Only then is the new list pushed
				// to it below.
				boolean syncServiceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get the shuffle and repeat modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; // Always turn repeat off
				// getDefaultPlayMode still reads the old playlist here, so its shuffle mode
				// carries over into the loaded one.
				Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();

				// The manager passes its result through this static holder rather than the intent.
				// If it is null, the current list stays as it is.
				Playlist loadedPlaylist = Radio173201_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The position the service is at is copied into the new list first.
					// refreshList then shows it, and savePlaylistToFile writes it back through the
					// manager.
					syncServicePlaylist(playlist);

					refreshList();
					savePlaylistToFile();

					if (syncServiceList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					refreshPlaybackUi();
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null)
							blinkController.start();
					}
				}
			}
			else if ("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list was usable, so the list is expanded from the resource arrays
				// instead.
				loadExpandedPlaylist();
			}
			else if ("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like a loaded list, except that nothing is saved here, because the
				// expand request already asked the manager to save, and the refresh spinner always
				// stops.
				boolean syncServiceList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Get the shuffle and repeat modes
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; // Always turn repeat off
				Playlist.ShuffleMode shuffleMode = getDefaultPlayMode();

				Playlist loadedPlaylist = Radio173201_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					if (syncServiceList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Runs even when the manager returned no list, so the refresh action never stays
				// expanded.
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing status extra is ignored. Only ERROR_EXPANDING has a visible effect,
				// which is ending the refresh spinner.
				String value = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	// Keeps the position within the given list in step with the list the service is playing
	private void syncServicePlaylist(Playlist list) {
		// Works only with both a service and a list. If the service holds an equal list or another
		// version of the same playlist, the index and player state are carried over; a different
		// playlist returns early without any handover.
		if (audioService != null && list != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// The comparison is against the playlist field, not the parameter; every call
				// shown passes the field itself.
				if (! serviceList.isEqualTo(playlist)) {
					if (! serviceList.isSamePlaylist(list))
						return;

					// The service list's index is trusted only if it still points at the service's
					// current item. Otherwise the item is searched in the new list, first by
					// equality and then by uri. Example: the index points at a removed entry, so
					// the uri lookup finds it at 4 and 4 becomes current.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || ! AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = list.indexOf(item);
							if (index == -1)
								index = list.indexOfUri(item.uri);
						}
						else {
							index = -1;
						}
					}

					// -1 or an index past the end leaves the list's current index unchanged.
					if (list.isValidIndex(index))
						list.setCurrentIndex(index);
				}
				list.playerState = audioService.getState();
			}

			// Reached also when the service holds no list, which then receives this one directly.
			audioService.setPlaylist(list);
			audioService.playerType = 3;
		}
	}

	private Playlist.ShuffleMode getDefaultPlayMode() {
		Playlist.ShuffleMode mode = null;

		// mode is always null at this point. The playlist's mode comes first, then the service's,
		// then SEQUENTIAL when neither exists.
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Each tick flips the time label. blinkVisible starts false, so the first tick hides the label
	 * and the second shows it again.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				if (blinkVisible)
					timeView.setVisibility(View.VISIBLE);
				else
					timeView.setVisibility(View.INVISIBLE);
				blinkVisible = ! blinkVisible;
			}
		}
	});

	private MetadataTask2 cacheLoader;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The list shown in the RecyclerView. The same instance is handed to the service by playTrack,
	 * the play button and syncServicePlaylist.
	 */
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private MenuItem refreshMenuItem;

	private int toolbarColor;

	private int themeColor = -536870913;
	private int themeColorDark = -536870913;

	/**
	 * Read from preferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * -1 means not yet resolved. onCreate fills it from AppInfo, and it is passed when building
	 * the fallback share text.
	 */
	int accentColor = -1;

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * Inflated by onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last stream whose info lookup came back empty. isNewHtml uses it to skip another
	 * network lookup, and it survives recreation through the bundle.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Mirrors whatever setTrackTitle last wrote, even when no view was found. It is saved in the
	 * bundle and compared against the no-track text.
	 */
	private String statusText;

	/**
	 * Decides whether the manager is used at all, whether the refresh action exists, and whether
	 * onStop and onRestart save or reload.
	 */
	private boolean playlistExpandable;
	private int initialRotation = -1;
	/**
	 * Set when a spinner is requested before the refresh menu item exists, so onCreateOptionsMenu
	 * can start it later.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	private boolean retainingInstance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: controls are inflated and wired before state is restored, and the
		// recycler exists before any playlist is built, because refreshList and setTrackTitle look
		// these views up.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173201_activity_title);

		// The stub is replaced by the radio controls layout. With NO_ID as the inflated id, the
		// inflated root keeps the id its own layout gives it.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only if not already set and wired only if found, so a layout
		// without one of them still works.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent colour as unresolved.
		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		boolean isShowingTrackInfo = false;
		// Handle restoring any state we need from any bundle
		if (savedInstanceState != null) {
			// A saved pending info item also counts as showing, so the playlist below loads
			// without a delay that could disturb the info dialog.
			showingTrackInfo = isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				isShowingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved title is put back at once, before any service broadcast arrives.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;

		Intent intent = getIntent();
		if (intent != null) {
			// The requested track is read only on a fresh start, so recreating the activity does
			// not replay it. -1 means no track was requested.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// A fresh start not coming from the notification asks for playback of track 0, unless an
		// explicit track was requested.
		autoPlayPending = savedInstanceState == null && ! fromNotification;

		// If the manager is already loading, no second request is sent; the pending result arrives
		// through PlaylistManagerReceiver.
		boolean needNewPlaylist = ! Radio173201_PlaylistManager.isLoading(this);

		if (needNewPlaylist) {
			// Expandable playlists go through the manager asynchronously. Others are built here
			// from the four resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio173201_track_types, R.array.Radio173201_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load at once if the track info was showing, so it is not disturbed by a later reload
				long maxAgeMillis = (showingTrackInfo || isShowingTrackInfo) ? 0 : 86400000L;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the maximum age passed to the
				// manager for the saved list.
				loadPlaylist(maxAgeMillis);
			}
			else {
				// Shuffle comes from getDefaultPlayMode and repeat is fixed OFF, matching what the
				// receiver applies to a loaded list.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173201/radio_playlist_620622_614544_173201";
				expander = expander.fromResources(this, R.array.Radio173201_track_files, R.array.Radio173201_track_titles, R.array.Radio173201_track_descriptions, R.array.Radio173201_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getDefaultPlayMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else {
			// On recreation the bundle's values are kept. Only a fresh start recomputes whether
			// the list is expandable.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio173201_track_types, R.array.Radio173201_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already running shows its spinner, or defers it until the menu exists.
			if (Radio173201_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the media stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}

		// -1 makes applyThemeColors resolve the colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Builds the toolbar menu from flags set earlier. The share item may be removed, and the
	 * refresh item exists only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// Make standard menu items
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept so the spinner helpers can expand it. A spinner requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			// This entry only ever shows the no-current-track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is stored before the list is expanded again, so refreshList
				// can scroll back to it.
				savePlaylistState();
				loadExpandedPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				// The repeat entries are handled only when a playlist exists. Otherwise they fall
				// to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			// While the service is active, the share text is its now-playing text (skipped if it
			// is the no-track message), followed by the uri of a remote item. Otherwise the
			// current list item is described. Example: text "Song" and a remote item give the
			// listening_to text for "Song" followed by a space and the uri.
			case R.id.share: {
				String msg = "";
				if (audioService != null && audioService.isActive()) {
					String text = audioService.getNowPlayingText();
					if (text != null && text.length() > 0 && ! text.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, text);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isRemote()) {
						if (msg.length() > 0)
							msg = msg + " ";
						msg = msg + current.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// getNowPlayingText already wraps its result in the listening_to string, or
					// returns an empty string.
					msg = getNowPlayingText(playlist.getCurrentItem());
				}
				// When nothing describes a track, the text falls back to the app's name.
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			// Stopping goes through a service start with the stop action, not a direct call, and
			// nothing happens without a bound service.
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (! handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity, so the Runnables posted to it touch dialogs
	 * and views on the UI thread.
	 */
	private final Handler handler = new Handler();

	private TextView timeView;
	private ImageButton playButton, pauseButton, stopButton;
	private TextView trackTitleView;
	private Toast toast = null;
	private SeekBar seekBar;
	/**
	 * Each run shows the service position and, while the service is playing, schedules itself
	 * again after 1000 ms. The chain ends once playback stops, and onStop removes it from both
	 * views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// A position of -1 is shown as 0:00.
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// The next run is posted on the seek bar when there is one and otherwise on
					// the time label; onStop removes callbacks from both.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The pending action is stored first. If the user agrees, the system write-settings screen
	 * opens with request code 50 and onActivityResult resumes the action; cancel or negative
	 * clears it.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri points the settings screen at this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android M no grant is needed, so only M and later consult Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(Radio173201.this)) {
				return false;
			} else {
				return true;
			}
		}
		else
			return true;
	}

	/**
	 * These codes serve both as the action type and as the permission request code, so
	 * onRequestPermissionsResult can map a result straight back to a sound type.
	 */
	private static final int MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_RING = 1;
	private static final int MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_NOTIFICATION = 2;
	private static final int MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_ALARM = 3;

	/**
	 * -1 in both means no sound action is waiting. Every exit path below resets them to -1.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * With the storage permission already granted, the sound is set immediately. Otherwise the
	 * permission is requested, after a rationale dialog when the user has denied it before, and
	 * the result arrives in onRequestPermissionsResult.
	 */
	private void setAsSoundWithPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Explain the request first, then ask again if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored type doubles as the request code, so the result
								// handler knows which sound was asked for.
								ActivityCompat.requestPermissions(Radio173201.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission has already been granted
			switch (requestType) {
				// Each code maps to its RingtoneManager type. An unknown code sets nothing but
				// still clears the pending state.
				case MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_RING:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_NOTIFICATION:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_ALARM:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_RING: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Uses the index stored before the request, because the result carries no
					// track index.
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared after every result, including denials and codes handled by the superclass.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), plus the player state and
	 * current index when a list exists, to this activity's preferences. refreshList scrolls back
	 * to the saved row.
	 */
	protected void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before the activity
					// goes on pausing or reloading.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as a row without a position, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is the action and its item id is the row position, which
	 * onContextItemSelected decodes. Only info, the three sound types and share can be added here,
	 * each behind its flag.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs phone service, matching the check setAsSound makes.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track index and the group id the chosen action.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		// The action switch below returns on most paths. Only the cases that break, such as a
		// started download-and-play or a play, reach the analytics calls at the end.
		int type = item.getGroupId();
		switch (type) {
			// The item is stored and progress dialog 3 is shown. onPrepareDialog(3) then starts
			// the lookup for pendingTrackItem.
			case 6: { // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				return true;
			}
			case 11: { // Download AND play track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
							// The play and load PendingIntents get separate request codes from
							// IdGenerator.next(). With flags 0, equal intents under one code
							// would share a single PendingIntent.
							int requestCode = IdGenerator.next();

							// The play intent carries the track index, player type, playlist id,
							// manager prefix and optional title, plus a pending intent that
							// reloads the saved playlist, so the service can start playback once
							// the download finishes.
							Playlist listForService = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
							if (listForService != null)
								playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", listForService.id);

							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173201_PlaylistManager.getActionPrefix());
							if (title != null && ! title.isEmpty())
								playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);

							// The load intent is wrapped in its own PendingIntent with a fresh
							// request code and passed inside the play intent.
							Intent loadIntent = Radio173201_PlaylistManager.createLoadIntent(this, "Radio173201_playlist.json");
							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(),
									loadIntent, 0));

							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								// With a bound cache service the download starts directly.
								// Otherwise a DOWNLOAD intent carrying the same pending play
								// intent starts the cache service.
								if (audioCacheService != null)
									audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
								else {
									Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(cacheIntent);
								}
								// Leaves the switch to reach the analytics calls. A null
								// PendingIntent instead shows an error and returns.
								break;
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				return true;
			}
			// Live streams and non-downloadable items are ignored. The rest download without
			// auto-play, through the bound cache service or a DOWNLOAD intent.
			case  12: { // Cache track
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							return true;
						}
					}
				}
				return true;
			}
			case 13: { // Cancel download
				// Cancelling needs the bound cache service. There is no intent fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			}
			// Both ids simply play the chosen row.
			case 14:
			case 15:
				playTrack(index);
				break;
			case 16: { // Pause track
				// Pause and stop act only when this row is the current track of the list the
				// service is playing, so another screen's playback is left alone.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				return true;
			}
			case 17: { // Stop track
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				return true;
			}
			// For the service's current track, the player position is reset and the cached
			// progress set to 0. For any other row, only the cached progress is reset, and only
			// when the cache service is bound.
			case 18: { // Reset the track's position
				boolean dataChanged = false;
				if (audioService != null && playlist != null) {
					boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentTrack) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						dataChanged = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						dataChanged = true;
					}

					if (dataChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			}
			// Deletion goes through the bound cache service, or else through a DELETE intent
			// naming the uri.
			case 19: { // Delete cached file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
						return true;
					}
				}
				return true;
			}
			// Shares the chosen row's description, falling back to the app name. Errors show a
			// message instead of opening the chooser.
			case 4: { // Share
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String msg = getNowPlayingText(audioItem); // Sharing Text
							if (msg.length()==0){
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}
							sendIntent = new Intent(android.content.Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent!=null) {
						startActivity(sendIntent);
						return true;
					}
				}
				return true;
			}
			// Setting a sound needs the write-settings grant first; the storage permission is then
			// handled by setAsSoundWithPermission.
			case 3: { // Alarm sound
				if (alarmAllowed) {
					if (! canWriteSettings()) {
						requestWriteSettingsPermission(MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_ALARM, index);
						return true;
					}

					setAsSoundWithPermission(MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_ALARM, index);
				}
				return true;
			}
			case 2: { // Notification sound
				if (notificationAllowed) {
					if (! canWriteSettings()) {
						requestWriteSettingsPermission(MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, index);
						return true;
					}

					setAsSoundWithPermission(MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_NOTIFICATION, index);
				}
				return true;
			}
			case 1: { // Ringtone
				if (ringtoneAllowed) {
					if (! canWriteSettings()) {
						requestWriteSettingsPermission(MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_RING, index);
						return true;
					}

					setAsSoundWithPermission(MY_ANDROID6_PERMISSIONS_REQUEST_WRITE_RING, index);
				}
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Reached only by cases that break out of the switch. Every other case returns true or
		// passes to the superclass.
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Expandable lists are reloaded when the manager's stored status is EXPANDED or SAVED, so
	 * returning to the screen picks up work finished while it was stopped.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			// The status is read from the manager's stored state rather than from broadcasts,
			// which are not received while stopped.
			PlaylistStatus status = Radio173201_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Binds the service and registers the three receivers, each only if not already active, then
	 * updates the controls from whatever service is already known.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read again on each start, so a change made elsewhere is
		// picked up.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// Both flags guard against a second bind while a first one is pending or connected.
		if (! serviceBound && ! serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, keeping registrations paired.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Mirrors onStart: it saves, cancels the sync task, unbinds, unregisters and stops the UI
	 * timers, so no callback from those sources arrives while stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is already saving, so two saves are not queued.
		if (playlistExpandable && ! Radio173201_PlaylistManager.isSaving(this)) {
			savePlaylistToFile();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinds even when only a bind is in flight, then resets both flags so onStart binds
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The blink stops with the label forced visible, so a restart does not begin with a hidden
		// time.
		if (blinkController != null)
			blinkController.stop();
		if (timeView != null) {
			timeView.setVisibility(View.VISIBLE);
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		// Clearing the title view means the next refreshPlaybackUi reads the title from the
		// service again, and the seek bar is looked up afresh.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The scroll position is saved on every pause, and the flag set by
	 * onRetainCustomNonConfigurationInstance is reset.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	/**
	 * A running info lookup is cancelled so its callback does not post a dialog to a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here are the ones onCreate reads back. They have to match exactly,
	 * including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Saved only while a lookup is waiting. onCreate treats its presence as the info dialog
		// being in use.
		if (pendingTrackItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view. Otherwise the last stored value
		// stays in the field.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Set only while the activity is being recreated for a configuration change, and reset in
	 * onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * A background of -1 leaves the controls' background unchanged. The theme value goes on to
	 * applyThemeColors, where -1 again means resolving it from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int theme) {
		if (background != -1) {
			toolbarColor = background;

			LinearLayout contentFrame = (LinearLayout) findViewById(R.id.music_controls);
			if (contentFrame != null) {
				contentFrame.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(theme);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code used to open the write-settings screen.
		if (requestCode == 50) {
			boolean canWrite = canWriteSettings();

			// If the grant was given and an action is still pending, the flow continues with the
			// storage permission step. Otherwise the pending action is dropped.
			if (canWrite) {
				// Perform original action, as the user has given us more access
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
			}
			else {
				// Access was not granted, so abandon the original request
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Resolves the control colour, either passed in or read from the toolbar theme, and tints the
	 * play, pause and stop icons and colours the title and time text with it.
	 */
	private void applyThemeColors(int theme) {
		// If the theme attribute cannot be resolved, themeColor keeps its earlier value.
		if (theme == -1) {
			int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				theme = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
				themeColor = theme;
			}
		}
		else {
			themeColor = theme;
		}

		themeColorDark = themeColor;
		int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text;

		text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(themeColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Dialog 2 is the track info dialog built around trackInfoView. Dialog 3 is the indeterminate
	 * progress shown while the info lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch(id) {
			// OK and cancel both clear showingTrackInfo, so a later recreation does not reopen the
			// dialog.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress stops the lookup, forgets the item and removes
						// the dialog, so the next showDialog(3) builds a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							Radio173201.this.pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Shared preferences file where the shuffle and repeat choices are stored.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver then shows
	 * the list or starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.action.LOAD", null, this, Radio173201_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173201_playlist.json");
		loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Gives the manager a base playlist and the resource array ids to expand, and asks it to save
	 * the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	protected void loadExpandedPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173201_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173201/radio_playlist_620622_614544_173201";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getDefaultPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		// The manager reads this static current playlist, so it is set before the intent is sent.
		Radio173201_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173201_track_files);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173201_track_titles);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173201_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173201_track_types);

		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173201_playlist.json");

		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * Expands the refresh action view when the item exists. Otherwise progressWhenReady is left
	 * set, and onCreateOptionsMenu starts the spinner once the menu is built.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else
			pending = true;
		progressWhenReady = pending;
	}

	/**
	 * Also clears the deferred request, so a later menu build does not start a spinner.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	/**
	 * autoPlayTrack holds the track from the launch intent, or -1. autoPlayPending asks for track
	 * 0 when no track was given. Both are cleared once a service and a list are present.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Does nothing unless the service holds this playlist. An active service shows its position
	 * and title, and an inactive one shows 0:00.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.isActive()) {
				// The title is taken from the service only after the view reference was cleared,
				// as playTrack and onStop do.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && timeView != null) {
					// Removing first keeps at most one updater chain running, even when this is
					// called repeatedly.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * to the saved row and applies any pending auto-play with the same rules as the service
	 * connection.
	 */
	protected void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173201);
			recyclerView.setAdapter(adapter);
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restores the row saved by savePlaylistState; it is 0 when nothing was saved.
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		// Auto-play waits until both a list and a service exist. Whichever of this method and
		// onServiceConnected sees both first consumes the request.
		if (playlist != null && audioService != null) {
			boolean sameList = false;

			if (autoPlayTrack >= 0) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * True when the service holds this same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets the mode on both the local list and the service's list and stores its name under
	 * PLAYLIST_MODE. A toast appears only when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null)
			serviceList.shuffleMode = mode;

		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Sets the mode on the service and the local list and stores its name under REPEAT_MODE. A
	 * toast appears only when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * The manager saves its static current playlist, so this list is set there before the save
	 * intent starts the service.
	 */
	private void savePlaylistToFile() {
		Intent saveIntent = new Intent("com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.action.SAVE", null, Radio173201.this, Radio173201_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173201_playlist.json");
		Radio173201_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		// The service receives this list and plays its current index, or 0 when there is no list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

				startService(playIntent);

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
			// When the service plays this list, previous and next go to the service. Otherwise
			// only the local current index moves and the rows are redrawn.
			if (isPlaylistPlaying()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else {
				// Move to the previous track
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else {
				// Move to the next track
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Toggles between the two modes and names the new state in a toast.
			Playlist.ShuffleMode mode = getDefaultPlayMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			// Cycles OFF, then one track, then all tracks, then OFF again. A missing list or mode
			// counts as OFF.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The time label is looked up lazily, because the controls come from a ViewStub and onStop
	 * clears other view references.
	 */
	private void setTimeText(String text) {
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(text);
	}

	/**
	 * statusText is updated even when the view cannot be found, so the bundle and the stop
	 * handling still see the latest title.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The list's index is set even if the row cannot be resolved. Playback starts only when the
	 * adapter returns an item and a service is bound.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item is fetched through the adapter, which reads the list it was last given.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter == null ? null : adapter.getItem(index);

		if (item != null && audioService != null) {
			// Hand the current list to the service before starting playback
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);

			startService(playIntent);

			// Clearing the view makes refreshPlaybackUi fetch the title from the service.
			trackTitleView = null;

			// If the service is not bound yet, it is bound with the same play intent and the UI
			// refreshes on connection. Otherwise it refreshes right away.
			if (! serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * The pause button shows only when playing and the service holds this list. The play button
	 * shows in every other case, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Cancelled and cleared in onStop, and its activity field has to be set before each execute.
	 */
	private CacheSyncTask syncTask;

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section is shown only when its text is non-empty, and otherwise its heading, line
		// and text are all hidden.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				// Show the title
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

				// Show the artist
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				// Show the album
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				// Show the year
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				// Show the Shoutcast info
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				// Show the description
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after the dialog's layout, letting the
						// saved offset apply to measured content.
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
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}

				return;
			}
		}

		else if (id == 3) {
			// Live streams use StreamInfoTask2, unless their uri last returned nothing, in which
			// case empty info is shown at once. Asset items read metadata from the asset file, and
			// other items use StreamInfoTask.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								showTrackInfo(item, info);
							}
						});
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				// Remember which track we're waiting for.
				pendingTrackItem = item;

				TrackInfoTask.ProgressListener listener = new TrackInfoTask.ProgressListener() {
					@Override
					public void onTrackInfo(TrackInfo2 result) {
						showTrackInfo(item, result);
					}

					@Override
					public void onMetadataProgress(int pos, int len) {
					}
				};

				if (item.isAsset()) {
					MetadataTask task = new MetadataTask(listener);
					trackInfoTask = task;
					try {
						// Files are in the assets folder, below the playlist's folder if it has one
						String filename = item.uri;
						// Example: folder "radio" and uri "a.mp3" give the asset path
						// "radio/a.mp3". A null or empty folder leaves the uri unchanged.
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && ! "".equals(folder)) {
							filename = folder + "/" + filename;
						}

						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(new AssetFileDescriptor[]{afd});

					} catch (IOException e) {
						// On failure the dialog still opens with null info. It is posted through
						// the handler so that it runs after onPrepareDialog returns.
						e.printStackTrace();

						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
					}
				}
				else {
					StreamInfoTask task = new StreamInfoTask(listener);
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				}
				return;
			}

			// With no item waiting, the progress dialog is removed after this call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * False for a null uri, and for the uri whose last lookup came back empty.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && ! uri.equals(lastBadHtml);
	}

	/**
	 * Can be called from a task callback, so the work is posted to the main thread: the progress
	 * dialog is swapped for the info dialog, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					setTrackInfo(item, info);

					trackInfoScrollY =  0;
					showingTrackInfo = true;

					showDialog(2);

					// A null or empty result marks this uri, so isNewHtml skips the stream lookup
					// next time.
					if (info == null || info == TrackInfo2.empty())
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/** The lookup is over: no task or item is pending any more. */
	void dismissTrackInfoLoading() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** The info dialog opens scrolled to its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** Drops the info dialog, so the next showDialog() builds its views from the fields. */
	void refreshTrackInfoViews() {
		removeDialog(2);
	}

	/**
	 * Fills the fields onPrepareDialog(2) reads. Artist, album and year are always emptied, so
	 * those sections stay hidden.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcastText;
		if (info != null && info != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			// Example: item "Station" and song "Tune" give "Station", a blank line, then "Tune".
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			// Five lines, in this order: online or offline status, current and unique listeners,
			// peak listeners, maximum listeners, and bitrate.
			shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
				getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
				getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
				getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
				getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum =  "";
		trackInfoYear =  "";
		trackInfoDescription =  item.description;
	}

	/**
	 * One listener serves both buttons, so callers tell them apart by the button value.
	 */
	private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Checks in order: external storage is mounted, a list exists, the index is valid, the item is
	 * not a live stream, and for a ringtone that phone service exists. It then hands the item,
	 * folder and type to SetRingtoneService.
	 */
	private void setAsSound(int index, int audioType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(audioType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					if (! hasPhoneService() && audioType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					serviceIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", audioType);
					startService(serviceIntent);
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
			// No external storage
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(audioType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their display names, and throws for any other type.
	 */
	private String getSoundTypeName(int audioType) {
		int id = 0;
		switch (audioType) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + audioType);
		}

		return getString(id);
	}

	/**
	 * Builds "Song (Album, Artist, Year)" from the non-empty parts, followed by the uri for linked
	 * items. Title "Song", album "A" and year "1999" give "Song (A, 1999)". Without a title, the
	 * uri or an empty string is used. The result is wrapped in the listening_to string, or empty
	 * when there is nothing to describe.
	 */
	private String getNowPlayingText(AudioItem item) {
		String title;
		if (item != null) {
			title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String extraInfo = " (";
					if (hasAlbum) {
						extraInfo += album;
						if (hasArtist) {
							extraInfo += ", " + artist;
						}
						if (hasYear) {
							extraInfo += ", " + year;
						}
					}
					else if (hasArtist) {
						extraInfo += artist;
						if (hasYear) {
							extraInfo += ", " + year;
						}
					}
					else if (hasYear) {
						extraInfo += year;
					}
					extraInfo += ")";
					title += extraInfo;
				}

				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			}
			else {
				String uri = item.uri;
				title = (uri != null && uri.length() > 0) ? item.uri : "";

			}
		}
		else
			title = "";
		// An empty title gives an empty result, which callers replace with the app-name fallback.
		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}
}
