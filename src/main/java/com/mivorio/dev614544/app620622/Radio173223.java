/*
 * Shows a playlist of radio and audio tracks in a RecyclerView and controls playback through a
 * bound AudioService, with optional cached copies kept by AudioCacheService. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by
 * Radio173223_PlaylistManager, which answers with local broadcasts that PlaylistManagerReceiver
 * turns into a new playlist, a sync with the service and a list refresh. Playback state comes back
 * through AudioServiceReceiver and drives the title, time text, play/pause buttons and blink
 * timer. onStart binds the service and registers the receivers, and onStop unbinds, unregisters
 * and saves the playlist, so those two stay paired. Context menu groups route to a track info
 * dialog, sound setting through permission steps and SetRingtoneService, sharing, and cache
 * download, delete and progress actions.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons and receives the adapter's row
 * click and row context menu callbacks, so every list and button action ends up in methods of this
 * class.
 */
public class Radio173223 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

	// saved during toolbar processing:
	private int toolbarColor;		// toolbar background color
	int accentColor = -1;

	// permission request codes, also used as context menu groups:
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;
	// request to change system settings (Android M)
	private static final int REQUEST_EDIT_SETTINGS = 0x32;

	// activity access via broadcast receivers:

	private AudioServiceReceiver audioReceiver;	// broadcasts from AudioService
	private SetRingtoneReceiver ringtoneReceiver;	// broadcasts from SetRingtoneService
	private PlaylistManagerReceiver playlistReceiver;	// broadcasts from the playlist manager
	private LocalBroadcastManager broadcastManager;

	// private services:

	private AudioService audioService;	// non-null while bound to the audio service
	private boolean serviceConnected = false;
	/**
	 * Set before bindService is called so a second onStart does not bind again while the first
	 * bind is still pending; onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBindRequested = false;	// true until we're connected

	/**
	 * Filled by cacheConnection; where it is null the cache actions fall back to starting
	 * AudioCacheService with an intent instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	@Override
	public String[] getParentClassNamesArray() {
		final Resources parentArrayResources = getResources();
		return parentArrayResources.getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A background of -1 means no swatch color, so the previous toolbarColor and control bar
	 * background stay; the text color is passed on in every case, and -1 there makes
	 * applyControlColor use the toolbar theme's color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyControlColor(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The track info dialog is filled from these fields rather than from the item, so
	 * showTrackInfo sets them, onSaveInstanceState stores them and onCreate restores them, letting
	 * the dialog be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;

	/**
	 * Last text given to setTrackTitle; saved in instance state and compared with the no_track
	 * string when playback stops.
	 */
	private String statusText;

	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * The running info lookup, or null; it is cancelled when the wait dialog is cancelled and in
	 * onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask infoTask;

    private MetadataTask2 pendingLoader;

	/**
	 * Both are consumed once the service is connected and a playlist exists: autoPlayTrack comes
	 * from the launching intent, and autoPlayPending asks for track 0 when no index was given.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item; startProgressPending records a
	 * request to animate it that arrived before then.
	 */
	private MenuItem refreshItem;
	private boolean startProgressPending;	// start the progress when action item is ready

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * playlistExpandable chooses between the playlist manager and a direct build from resources;
	 * needRefreshAction decides whether the refresh menu item is kept. Both are saved in instance
	 * state.
	 */
	private boolean playlistExpandable;
	private boolean needRefreshAction;

	/**
	 * After the service connects with a matching playlist this field is replaced by the service's
	 * own instance, so both then change the same object.
	 */
	private Playlist playlist;

	/**
	 * Used by the share context item and by the share menu option when no service is active. For a
	 * remote item titled "News" with no other fields the text before formatting is "News" followed
	 * by a space and the item's uri.
	 */
	private String getNowPlayingText(final AudioItem item) {
		// Builds the share text. A non-empty title comes first, then whichever of artist, album
		// and year are non-empty in parentheses; for title "Song", artist "Band" and year "1999"
		// that gives "Song (Band, 1999)". The item's uri is appended only when isRemote()
		// allows it, and an item with no title falls back to its uri alone.
		String nowPlaying = "";
		if (item != null) {
			final String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlaying = title;
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean showArtist = artist != null && artist.length() > 0;
				final boolean showAlbum = album != null && album.length() > 0;
				final boolean showYear = year != null && year.length() > 0;
				if (showArtist || showAlbum || showYear) {
					nowPlaying += " (";
					if (showArtist) {
						nowPlaying += artist;
						if (showAlbum) {
							nowPlaying += ", " + album;
						}
						if (showYear) {
							nowPlaying += ", " + year;
						}
						
					} else if (showAlbum) {
						nowPlaying += album;
						if (showYear) {
							nowPlaying += ", " + year;
						}
						
					} else if (showYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				final String path = item.uri;
				if (path != null && path.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		// The result goes through the listening_to format, and is empty for a null item or one
		// with nothing to name.
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
	}

	/**
	 * Remember a sound request across the asynchronous permission prompt and the system settings
	 * screen; -1 means nothing is pending, and every exit path sets both back to -1.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * The type and index are stored first because the permission result comes back later in
	 * onRequestPermissionsResult, which reads pendingIndex. Without storage permission it either
	 * explains and then asks, or asks directly; with it, the sound is set at once and the pending
	 * values are cleared.
	 */
	private void setAsWithPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED
		) {
			// The rationale dialog only explains; the actual request is made from its OK button,
			// and any other button or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Radio173223.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;
									}
									default: {
										pendingType = -1;
										pendingIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}

		} else {
			// Maps the request code to the RingtoneManager type; an unknown type does nothing but
			// still clears the pending values below.
			switch (type) {
				case REQUEST_RINGTONE:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	// -------------------------------------------------
	// user-related functions -- user interaction, menu options
	// -------------------------------------------------

	private void showConfirmDialog(
			final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one click listener, so callers tell them apart by the which
		// argument; back or a touch outside goes only to the cancel listener.
		final android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		final android.support.v7.app.AlertDialog alert = builder.create();    // create alert dialog
		alert.show();  // show it
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps the playlist into it, then
	 * scrolls to the index saved by saveListIndex in the activity's own preferences. Playback is
	 * started only when the service is stopped, or paused on a different playlist, so a track
	 * playing from this list is never interrupted. With autoPlayTrack 2 and the service paused on
	 * this same playlist, nothing plays and autoPlayTrack drops to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// set up the list with this playlist
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173223));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to 0, the top of the list, when no index was saved.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// we might need to switch tracks here, once we have our playlist back
		if (playlist != null) {
			// While the service is not bound the auto-play flags are kept, so audioConnection can
			// act on them after connecting.
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !match)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !match)) {
						playTrack(0);
					}
				} else {
					// Nothing pending: returns early and leaves autoPlayPending as it is.
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	// select the track at the given index and ask the audio service to play it
	private void playTrack(int index) {
		// The item is looked up through the adapter, so this needs recyclerView set up with an
		// adapter; without an item or a bound service nothing is started.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				// The play intent carries the track index; the service receives the playlist
				// directly beforehand through setPlaylist.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
				startService(intent);
				// updatePlaybackUi only reloads the title while trackTitleView is null, so
				// clearing it makes the new track's text appear.
				trackTitleView = null;
				// When not yet connected the same play intent is used to bind; audioConnection
				// then refreshes the UI, otherwise the UI is refreshed here.
				if (!serviceConnected) {
					serviceBindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * True only when the service holds the same playlist as this screen; the receivers and UI
	 * updates ignore service state that belongs to any other playlist.
	 */
	private boolean playlistIsPlaying() {
		return audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// show either the play or the pause button
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible; pause shows only when playing and the service
		// is on this playlist. The views are looked up lazily and kept.
		boolean showPause = playing && playlistIsPlaying();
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

	// whether the cached file with the given name exists
	private boolean cacheFileExists(final String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise checks
		// the file at the path the cache service reports.
		return audioCacheService != null &&
				fileName != null &&
				fileName.length() > 0 &&
				new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Uri of the last stream whose info lookup failed or came back empty; it survives recreation
	 * through instance state so that stream is not queried again.
	 */
	volatile String lastBadHtml;

	// check whether the given html differs from the last bad html
	private boolean differsFromLastBad(final String html) {
		// A null uri also returns false, so it is handled like the last bad one and no query is
		// made.
		return html != null &&
				!html.equals(lastBadHtml);
	}

	/**
	 * The task and pending item are cleared at once, so onSaveInstanceState no longer stores an
	 * unfinished lookup; the dialog work is posted to the handler, which was created on the
	 * activity's thread. The posted code removes the wait dialog, copies the result into the
	 * trackInfo fields and shows the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_WAIT_DIALOG);
					// Artist, album and year stay empty on every path here, so those rows are
					// hidden in the dialog.
					String title, artist, album, year;
					artist = "";
					album = "";
					year = "";
					String shoutcast;
					// TrackInfo2.empty() is compared by identity as the "no info" result. Only a
					// real result fills the stream section.
					if (trackInfo != null &&
							trackInfo != TrackInfo2.empty()
							) {
						final String text = trackInfo.getSongTitle();
						final String lineSeparator = System.getProperty("line.separator");
						shoutcast = "";
						// With a song title the dialog title becomes the item title, a blank line,
						// then the song title; an empty song title leaves only the item title.
						if (text.length() > 0) {
							title = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
						} else {
							title = item.title;
						}
						// A non-zero streamStatus picks the online string, zero the offline one;
						// the listener, peak, maximum and bitrate lines follow, each on its own
						// line.
						shoutcast += getString((trackInfo.streamStatus != 0) ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline);
						shoutcast += lineSeparator +
								getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners,
										trackInfo.uniqueListeners);
						shoutcast += lineSeparator +
								getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
						shoutcast += lineSeparator +
								getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
						shoutcast += lineSeparator +
								getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						title = item.title;
						shoutcast = "";
					}
					trackInfoTitle = title;
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					// A new result always starts the description at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// Remembering the uri makes the next info request for the same stream show the
					// empty result directly instead of querying again.
					if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Returns orientation to the system default, undoing lockScreenOrientationForDialog, which
	 * keeps the current orientation fixed.
	 */
	void unlockScreenOrientation() {
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	void refreshTrackInfoViews() {
		// The info dialog is built again from the fields when it is next shown.
		removeDialog(TRACK_INFO_DIALOG);
	}

	void lockScreenOrientationForDialog() {
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	}

	// take over the loaded playlist's position and state from the service's playlist
	private void syncPlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A different playlist returns here, before the service's playlist is
						// replaced.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// A search that finds nothing leaves -1, which is not valid, so the new
					// playlist keeps its own index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service had a playlist, then the new
				// playlist is handed to the service in all cases where both exist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The local and service playlists may be separate objects, so both get the mode; the name is
	 * saved under PLAYLIST_MODE in getPrefs. Menu callers pass null text and so show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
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
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * The service is told through setRepeatMode and the local playlist directly; the name is saved
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		final SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

    /**
     * One Toast is created and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;	// for showToast()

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

	// control color (for play buttons, text, etc.):
	private int controlColor = 0xdfffffff;

	private int controlColorAlt = 0xdfffffff;

	// apply the control color to the playback controls; -1 takes it from the toolbar theme
	private void applyControlColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		controlColorAlt = controlColor;
		int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			controlColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Keys in the getPrefs file, which is separate from the per-activity preferences that hold the
	 * list position.
	 */
	private final static String REPEAT_MODE = "REPEAT_MODE";
	private final static String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Only the three RingtoneManager types are accepted; anything else throws
	 * IllegalArgumentException, so callers pass only those constants.
	 */
	private String getSoundTypeName(final int type) {
		int strId = 0;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(strId);
	}
	
	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and a ringtone only on a phone; each failure shows a long toast and stops. On
	 * success SetRingtoneService gets the item, playlist folder and sound type, and answers by
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(final int index, final int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				// get selected item, or null if none selected
				AudioItem item = playlist.isValidIndex(index) ?
						playlist.getItem(index) : null;
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// a ringtone can only be set on a phone
						if (!isCellularPhone() &&
								type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						// specify what, what type of audio, etc.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
						// start the background process
						startService(intent);
					} else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean isCellularPhone() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone, so ringtone options are not removed just
		// because the service is unavailable.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// -------------------------------------------------
	// playlists
	// -------------------------------------------------

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Playlist.ShuffleMode.valueOf throws if the stored name is not a mode name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
        // The mode comes from the playlist, then the service, then the saved preference,
        // defaulting to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            final SharedPreferences preferences = getPrefs();
            final String name = preferences != null ? preferences.getString(PLAYLIST_MODE, null) : null;
            shuffleMode = name != null ? Playlist.ShuffleMode.valueOf(name) : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

	// remember the list position and the playlist state
	private void saveListIndex() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

    private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView trackTitleView;

	/**
	 * statusText is updated even when the view cannot be found, so the text is still saved with
	 * the instance state.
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

	private void setTimeText(String text) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(text);
		}
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * One helper shared by every instance of this activity.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	// contextual menu options that may be enabled/disabled
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	private boolean shareMenuShown = true;

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null &&
				playlist.isValidIndex(trackIndex)) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed &&
					isCellularPhone()) {
				menu.add(REQUEST_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(REQUEST_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(REQUEST_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 belongs to no track and goes to the superclass; otherwise the group id
	 * selects the action and the item id is the track index.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		// Only stores the item and shows the wait dialog; the lookup itself starts in
		// onPrepareDialog when that dialog is shown.
		if (groupId == 6) {
			// track info
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(TRACK_INFO_WAIT_DIALOG);
				}
			}
			return true;
		}
		switch (groupId) {
			case REQUEST_RINGTONE:
			case REQUEST_NOTIFICATION:
			case REQUEST_ALARM: {
				final boolean allowed = groupId == REQUEST_RINGTONE ? ringtoneAllowed
						: groupId == REQUEST_NOTIFICATION ? notificationAllowed : alarmAllowed;
				if (allowed) {
					// Without the system write-settings right, the settings screen is offered
					// first, and onActivityResult later re-enters setAsWithPermission with the
					// pending values.
					if (canWriteSettings()) {
						setAsWithPermission(groupId, itemId);
					} else {
						requestWriteSettingsThenSetAs(groupId, itemId);
					}
				}
				return true;
			}
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							final String text = getNowPlayingText(audioItem);
							// An item with nothing to name gives empty text, and the share then
							// names the app instead.
							final String shareText = text.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
			// Builds a play intent that the cache service fires once the download finishes. Each
			// PendingIntent takes a fresh request code from IdGenerator because extras are not
			// part of PendingIntent matching, so a reused code would return an existing
			// PendingIntent instead of one with these extras.
			case 11: {
				// download and play when done
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						final int requestCode = IdGenerator.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
								Radio173223_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
						}
						// A PendingIntent for loading the playlist file is passed inside the play
						// intent as the PLAYLIST_LOAD_INTENT extra.
						final Intent loadIntent = Radio173223_PlaylistManager.createLoadIntent(this,
								"Radio173223_playlist.json");
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// The bound cache service is called directly; otherwise AudioCacheService
						// is started with a DOWNLOAD intent carrying the uri, the autoplay flag
						// and the play PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
						} else {
							final Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}
			// Same checks as download-and-play, but the fallback intent sets AUTOPLAY to false and
			// carries no play intent.
			case 12: {
				// download only
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
							return true;
						}
						final Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			}
			// Cancelling needs the bound cache service; when it is not bound the item is consumed
			// and nothing else happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			}
			case 14:
			case 15: {
				playTrack(itemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				return true;
			}
			// Acts only when the chosen row is the service's current track on this playlist; any
			// other row is still reported as handled.
			case 16: {
				// pause
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			}
			case 17: {
				// stop
				if (audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				return true;
			}
			case 18: {
				if (audioService != null && playlist != null) {
					boolean progressReset = false;
					// When this track is the service's current one, its playback position is reset
					// too.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						progressReset = true;
					}
					// The list is redrawn only when a progress was reset.
					if (progressReset) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			// Deletes through the bound cache service when available, otherwise starts
			// AudioCacheService with a DELETE intent for the item's uri.
			case 19: {
				// delete the download
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
							return true;
						}
						final Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The list position and playlist state are saved on every pause, so they are current even
		// if the process is later ended.
		super.onPause();
		saveListIndex();
		// Cleared here and set again by onRetainCustomNonConfigurationInstance, which the
		// framework calls later during a configuration change.
		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	boolean showingTrackInfo;

	/**
	 * The info task is cancelled so its result is not applied after the activity is gone, and the
	 * service reference is dropped.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if the right was granted and a request is
        // pending, it resumes through setAsWithPermission, which then checks storage permission;
        // otherwise the pending request is dropped.
        switch (requestCode) {
			case REQUEST_EDIT_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						setAsWithPermission(pendingType, pendingIndex);
					}
				} else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
    }

	// whether the activity is being recreated for a configuration change
	private boolean retainingConfig;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The controls stub must be inflated before the button lookups below, because the play,
		// pause and stop buttons live in the radio_controls layout.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173223_activity_title);

		// inflate audio controls here so that they show at launch

		final ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			audioControlsStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with whatever id radio_controls gives it instead of a
			// new one.
			audioControlsStub.setInflatedId(View.NO_ID);
			if (audioControlsStub.inflate() == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		// set up the control buttons - see radio_controls.xml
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

		// The recycler must exist in audio_main; later code reads its adapter without checking
		// recyclerView for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // this improves RV performance
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppInfo.getAccentColor(this);
		}

		// restore our Bundle entries and saved instance state:

		boolean hadTrackInfo = false;
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoItem = item;
			// A dialog that was showing, or a lookup still pending, both count as track info to
			// restore, which changes the playlist load below.
			hadTrackInfo = wasShowingTrackInfo || item != null;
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

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// check for a track to start playing when our service is connected
		boolean fromNotification = false;
		final Intent intent = getIntent();
		if (intent != null) {
			// The track index is read only on a fresh start, so recreation does not replay it; a
			// launch from the notification turns off auto-play of the first track.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is not already busy, an expandable playlist is loaded from its saved
		// file, whose answer arrives by broadcast; otherwise the playlist is built here from the
		// four resource arrays and shown at once.
		if (Radio173223_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio173223_track_types, R.array.Radio173223_track_files);
			if (playlistExpandable) {
				// load the saved playlist, refreshing it after a day
				needRefreshAction = true;
				// The maximum age is one day in milliseconds, 24 * 60 * 60 * 1000 = 86400000; it
				// is 0 instead when track info was showing or pending.
				loadPlaylistFile(showingTrackInfo || hadTrackInfo ? 0 : 24 * 60 * 60 * 1000);
			} else {
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio173223/" + "radio_playlist_620622_614544_173223";
				final Playlist.PlaylistExpander resourceExpander = builder.fromResources(this,
						R.array.Radio173223_track_files,
						R.array.Radio173223_track_titles,
						R.array.Radio173223_track_descriptions,
						R.array.Radio173223_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		} else {
			// The manager is busy, so no load is started; on a fresh start the flags are worked
			// out again, and a running save or expansion starts the refresh animation.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio173223_track_types, R.array.Radio173223_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio173223_PlaylistManager.isSavingOrExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// set the volume control stream type so that the volume control works immediately
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Starts with the theme's control color; onToolbarSwatchReady may replace it later.
		applyControlColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Every key here matches one read in onCreate. The scroll position is taken from the live
	 * dialog only while it shows; otherwise the key is left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo &&
				trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// our cache services binding
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is the app's ServiceBinder, whose serviceRef yields the service. After
			// connecting, the cache switches to audio_cache.dat and then merges in this screen's
			// Radio173223_cache.dat, in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio173223_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Disconnection clears only cacheBound and pendingLoader.
			cacheBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * After binding, the UI is refreshed and the blink timer started if this playlist is paused.
	 * An empty service gets this playlist; a matching service playlist replaces the local one and
	 * the adapter's, so both share one object. Auto-play then follows the same rule as
	 * refreshList: only when stopped, or paused on another playlist, and both flags are cleared
	 * once used.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// When we've been bound to the service, update our buttons,
			// and start getting updates
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceConnected = true;
			updatePlaybackUi();
			if (audioService != null && playlistIsPlaying() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkTimerStart();
			}
			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						final AudioListAdapter adapter =
								(AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// Worked out after the playlist swap, so a paused service that now holds this
					// playlist does not auto-play.
					final boolean canAutoPlay = audioService.isStopped() ||
							(audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						// play and clear flag
						if (canAutoPlay) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						// play the first track and clear flag
						if (canAutoPlay) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceConnected = false;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();

		final Intent intent;
		// The START intent below is used only to bind and carries the player type extra.
		playerType = PodcastPreferences.getPlayerType(this);
		// if we're not there yet, bind to the audio service
		if (!serviceConnected && !serviceBindRequested) {
			serviceBindRequested = true;
			intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// register the broadcast receivers

		IntentFilter intentFilter;

		// Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
		// reach them.
		if (audioReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Refreshes now in case the service was already bound before this start.
		updatePlaybackUi();
	}

	/**
	 * Does nothing when the service is on another playlist. The title is reloaded only while
	 * trackTitleView is null, which playTrack and onStop arrange. A position of -1 shows "0:00".
	 * While playing, any queued progress callback is removed before one is posted a second ahead,
	 * so only one is queued.
	 */
	private void updatePlaybackUi() {
		if (audioService != null &&
				playlistIsPlaying()
				) {
			if (audioService.isActive()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeView != null) {
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// refreshes the seek bar and the time text every second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	private boolean blinkState;

	/**
	 * Each tick flips the time text between visible and invisible; it is started while this
	 * playlist is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private void blinkTimerStart() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Forces the time text visible so stopping mid-blink never leaves it hidden.
	 */
	private void blinkTimerStop() {
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

	/**
	 * The playlist is saved unless the manager is already saving or expanding. unbindService also
	 * runs for a bind still in progress, since bindService has already registered the connection.
	 * trackTitleView is cleared so the next updatePlaybackUi reloads the title.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio173223_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceConnected || serviceBindRequested) {
			unbindService(audioConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		blinkTimerStop();
		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Created during construction, so it posts to the activity's main thread; the track info code
	 * uses it for dialog changes.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * If the menu has not been built, the request is remembered and onCreateOptionsMenu calls this
	 * again once refreshItem exists; otherwise the item's action view is expanded.
	 */
	private void startRefreshAnimation() {
		startProgressPending = refreshItem == null;
		if (!startProgressPending) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	// -------------------------------------------------
	// user-related functions
	// -------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// hide or show the refresh menu item
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Repeat choices count as handled only with a playlist; otherwise, like any unknown id, they
	 * go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt, so refreshList can
				// scroll back to it.
				saveListIndex();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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
			// With an active service the text is listening_to with the now-playing title, unless
			// that title is empty or the no_track string, followed by the current item's uri when
			// it is remote; a uri alone is shared without the listening_to wording. Without a
			// service the current playlist item is described, and empty text finally names the
			// app.
			case R.id.share: {
                String shareText = "";
                if (audioService != null &&
                        audioService.isActive()) {
                    // get the track info
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))
                            ) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    // add the channel URL if it can be shared
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    final int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item) ?
					true : false;
		} else {
			return true;
		}
	}

	/**
	 * Only expandable playlists are refreshed here: a status of EXPANDED runs the expansion again,
	 * SAVED reloads the file with a one-day maximum age, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio173223_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000);
			}
		}
	}

	// constant dialog Ids for showDialog():
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_WAIT_DIALOG = 3;

	// build the playlist from the resources and have the playlist manager expand and save it
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio173223_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173223/" + "radio_playlist_620622_614544_173223";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio173223_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173223_track_files);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173223_track_titles);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173223_track_descriptions);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173223_track_types);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173223_playlist.json");
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// spin away...
		startRefreshAnimation();
	}

	// called to load a saved playlist file
	private void loadPlaylistFile(final long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.action.LOAD", null,
				this, Radio173223_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173223_playlist.json");
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// called to save the playlist file
	private void savePlaylistFile() {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.action.SAVE", null,
				this, Radio173223_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173223_playlist.json");
		// The manager reads the playlist from its static current playlist rather than the intent,
		// so it must be set before the service starts.
		Radio173223_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173223_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Runs every time a dialog is shown, not only when it is created, so the info views are
	 * refilled from the current fields and showing the wait dialog starts a lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG:
				if (showingTrackInfo &&
						trackInfoView != null) {

					TextView textView;
					View headingView;
					View lineView;

					// set up our title
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title string instead.
						textView.setText((trackInfoTitle != null &&
								trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// set up the various other info items if they have any content
					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0
							) {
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
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0
							) {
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
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0
							) {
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
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0
							) {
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
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0
							) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has been laid out;
								// scrolling earlier would have no content height to scroll within.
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
				break;
			// Live streams are queried with StreamInfoTask2 unless their uri failed last time,
			// assets are read with MetadataTask, and anything else goes to StreamInfoTask. Every
			// path ends in showTrackInfo or in removing the wait dialog.
			case TRACK_INFO_WAIT_DIALOG:
				if (trackInfoItem != null) {
					final AudioItem item = trackInfoItem;
					if (item.type.isLiveStream()) {
						// only query the stream if it did not fail last time
						if (differsFromLastBad(item.uri)) {
							trackInfoItem = item;
							final StreamInfoTask2.DownloadListener trackInfoCallback = new StreamInfoTask2.DownloadListener() {
								@Override
								public void onError(final String url, final int code) {
									lastBadHtml = url;
								}
								@Override
								public void onTrackInfo(final TrackInfo2 trackInfo) {
									showTrackInfo(item, trackInfo);
								}
							};
							final StreamInfoTask2 streamTask = new StreamInfoTask2(trackInfoCallback);
							infoTask = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						trackInfoItem = item;
						final TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(final TrackInfo2 trackInfo) {
								showTrackInfo(item, trackInfo);
							}
						};
						if (item.isAsset()) {
							final MetadataTask metadataTask = new MetadataTask(trackInfoCallback);
							infoTask = metadataTask;
							try {
								String assetFile = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								if (folder != null &&
										!"".equals(folder)
										) {
									// A playlist folder is put in front of the asset name: folder
									// "music" and uri "a.mp3" open "music/a.mp3".
									assetFile = folder + "/" + assetFile;
								}
								metadataTask.execute(getAssets().openFd(assetFile));
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(TRACK_INFO_WAIT_DIALOG);
										}
									});
								}
							}
						} else {
							final StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
							infoTask = streamInfoTask;
							streamInfoTask.execute(item.uri);
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(TRACK_INFO_WAIT_DIALOG);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;

		switch (id) {
			case TRACK_INFO_DIALOG:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing the dialog clears the flag, so it is not restored after
								// recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case TRACK_INFO_WAIT_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog so the next request gets a
				// fresh one; with no task running, the dialog just closes.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(TRACK_INFO_WAIT_DIALOG);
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

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			// Play hands the playlist to the service and asks for its current index, or 0 without
			// a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
					startService(intent);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {		// media controller pause button
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {		// media controller stop button
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist, previous and next go to the service;
				// otherwise only the local selection moves and the list is redrawn.
				if (playlistIsPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (playlistIsPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// A missing playlist or repeat mode counts as OFF; each tap goes OFF to ONE_TRACK
				// to ALL_TRACKS and back to OFF, with a toast for each.
				Playlist.RepeatMode oldRepeatMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (oldRepeatMode) {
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
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_RINGTONE:
			case REQUEST_NOTIFICATION:
			case REQUEST_ALARM: {
				// An empty result array, as when the request is interrupted, counts as a denial.
				// The index comes from pendingIndex, stored before the request.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case REQUEST_RINGTONE:
							setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case REQUEST_NOTIFICATION:
							setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case REQUEST_ALARM:
							setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending values are cleared for every request code, including those passed to the
		// superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	private boolean canWriteSettings() {
		// Before Android M no special right is needed, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The pending request is stored before the dialog; OK opens the system screen for this app,
	 * whose result returns through onActivityResult with REQUEST_EDIT_SETTINGS, and any other
	 * answer drops the request.
	 */
	private void requestWriteSettingsThenSetAs(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// let the user allow changing the system settings
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The data uri uses the package: scheme with the app's package
								// name, so the settings screen opens on this app.
								intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
								startActivityForResult(intent, REQUEST_EDIT_SETTINGS);
								break;
							}
							default: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);
	}

	/**
	 * Applies the playlist manager's results to the screen.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: the service takes the new playlist
				// only if it has none or holds the same playlist as the old local one.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read while the old playlist is still in place, so its shuffle mode carries over
				// to the loaded one; repeat is reset to OFF.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loadedPlaylist = Radio173223_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Radio173223.this.playlist = loadedPlaylist;
					Radio173223.this.playlist.repeatMode = repeatMode;
					Radio173223.this.playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio173223.this.playlist);
					refreshList();
					// The loaded playlist is written back to its file through the manager.
					savePlaylistFile();
					if (updateService) {
						audioService.setPlaylist(Radio173223.this.playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && playlistIsPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkTimerStart();
					}
				}
			} else if ("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// there was no saved playlist yet, so expand the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as a load without saving, since the EXPAND request already asks
				// the manager to save; the refresh animation stops even if no playlist came back.
				boolean updateService = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Radio173223_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Radio173223.this.playlist = expandedPlaylist;
					Radio173223.this.playlist.repeatMode = repeatMode;
					Radio173223.this.playlist.shuffleMode = shuffleMode;
					syncPlaylist(Radio173223.this.playlist);
					refreshList();
					if (updateService) {
						audioService.setPlaylist(Radio173223.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev614544.app620622.Radio173223.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status name is unknown; of the error statuses only
					// ERROR_EXPANDING stops the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_LOADING:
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

	/**
	 * Registered for both SetRingtoneService results, and receiving either does nothing.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// our broadcast receiver to respond to the audio service responses
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!playlistIsPlaying()) {
				return;
			}
			if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
				// valueOf throws if the state extra is missing or not a state name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						// Preparing shows the pause button and resets progress before any position
						// arrives.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						blinkTimerStop();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						blinkTimerStop();
                        // The title is blanked unless it already shows the no_track string.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						blinkTimerStop();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						blinkTimerStart();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0; the seek bar is moved only when one is
                    // known.
                    final int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
			} else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while stopped, any other text is blanked unless the
				// title already shows no_track, matching the Stopped case above.
				if (nowPlayingText == null ||
						nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))
						) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; the background work reads the playlist and both services
		 * through it.
		 */
		Radio173223 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist currentPlaylist = activity.playlist;
			boolean doRefresh = false;
			if (currentPlaylist != null &&
					activity.audioCacheService != null
					) {
				// Both checks are read once per run, so every item in one run sees the same
				// answer.
				final boolean canUseCache = NetworkState.isStorageAvailable();
				final boolean canDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean synced = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, items are compared with
					// AudioItem.empty(), and the later synced checks are false anyway.
					final AudioItem playingItem = synced ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String audioItemUrl = item.uri;
							final boolean sameItem = item.matches(playingItem);
							if (activity.audioCacheService.isDownloaded(audioItemUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);
								if (cacheItem.cached) {
									// A cached flag is dropped when storage is unusable or its
									// file is gone.
									if (!(canUseCache && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setCached(audioItemUrl, false);
										doRefresh = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (canUseCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(audioItemUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.NONE);
									}
									doRefresh = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only when downloading is allowed,
								// and only if downloadable and not live streams.
								if (canDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
										(!synced || !sameItem)) {
									activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.STOPPED);
									doRefresh = true;
								}
							}
							// The current item takes its status from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused; a stopped service leaves
							// it unchanged and no refresh is asked for.
							if (synced && sameItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								doRefresh = true;
							}
						}
					}
				} else {
					// With no bound audio service only the cached flags are repaired; playback
					// statuses are left as they are.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String audioItemUrl = item.uri;
							if (activity.audioCacheService.isDownloaded(audioItemUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(audioItemUrl);
								if (cacheItem.cached) {
									if (canUseCache && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(audioItemUrl, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (canUseCache && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setCached(audioItemUrl, true);
									} else {
										activity.audioCacheService.setStatus(audioItemUrl, CacheItem.CacheState.NONE);
									}
								}
								doRefresh = true;
							}
						}
					}
				}
			}
			return new Boolean(doRefresh);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the UI thread after the background work; a cancelled task never touches the
			// list.
			if (!isCancelled()) {
				if ((Boolean) result &&
						activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
