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

import com.mivorio.dev614544.app620622.AudioService.PlaybackState;
import com.mivorio.dev614544.app620622.Playlist.AdvanceMode;
import com.mivorio.dev614544.app620622.Playlist.ExpandMode;
import com.mivorio.dev614544.app620622.Playlist.RepeatMode;
import com.mivorio.dev614544.app620622.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio173197 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	/**
	 * A value of -1 means no colour has been chosen yet. onCreate then replaces it with
	 * AppInfo.getAccentColor, and the share actions pass it to AppInfo.getAppName when they fall
	 * back to the app name.
	 */
	int themeColor = -1;
	
	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle, even when the title view could not be found. It
	 * is saved and restored with the instance state, and AudioServiceReceiver compares it with the
	 * no_track string to decide whether to blank the title.
	 */
	private String statusText;

	private AudioService audioService;
	private boolean cacheBound;
	private Playlist playlist;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private RadioLoadTask loadTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the item whose info the progress dialog 3 is fetching. Context menu group 6 sets it
	 * before showDialog(3), onPrepareDialog starts the lookup for it, and every listener path
	 * clears it. It is saved under "GettingTrackInfo" so that onCreate can tell a lookup was
	 * running.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask infoTask;
	/**
	 * isNewTrack treats an id equal to this value as not new. It is volatile because the lookup
	 * callbacks write it before they post to the UI thread, and the UI thread then reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * When true, the list is loaded, expanded and saved through Radio173197_PlaylistManager
	 * instead of being built directly. onStop and onRestart act only when it is set.
	 */
	private boolean playlistExpandable;
	/**
	 * Set only for a fresh launch that did not come from the notification. Once the player is
	 * connected or the list is refreshed, it starts track 0 if the service is idle, and it is then
	 * cleared.
	 */
	private boolean autoPlayPending;
	private boolean inForeground;
	protected RecyclerView recyclerView;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh was asked for before the refresh menu item existed. onCreateOptionsMenu
	 * starts the animation once it finds the item.
	 */
	private boolean refreshAnimating;
	/**
	 * Keeps the refresh item in the options menu. When it is false, onCreateOptionsMenu removes
	 * the item and forgets refreshItem.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog 2 should be on screen. onPrepareDialog fills the dialog only when
	 * this is set, and the dialog's OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means no sound request is pending. pendingItemType holds the item type 1 to 3, and
	 * pendingItemIndex holds the track index.
	 */
	private int pendingItemType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	private MetadataTask2 metadataTask;
	private int defaultColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * playerBinding is set as soon as bindService is called, and playerBound once the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind that has not yet connected is released as well.
	 */
	private boolean playerBound = false;
	private boolean playerBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private final Handler handler = new Handler();
	/**
	 * Comes from the "AutoPlayTrack" extra on a fresh launch and wins over autoPlayPending. It is
	 * reset to -1 once it has been used, whether or not the service was idle.
	 */
	private int autoPlayTrack = -1;

	// Views
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private boolean blinkVisible = false;
	/**
	 * Hides and shows the time view on alternate ticks while playback is paused. It is started on
	 * Paused, and it is stopped on Playing, Preparing, Stopped and in onStop, where the view is
	 * made visible again so it never stays hidden.
	 */
	private final BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position once a second and reposts itself only while the service is
	 * playing, so a pause ends the chain by itself. A position of -1 shows "0:00". Without a seek
	 * bar it posts through timeCurrentView, which is the view refreshPlaybackUi and onStop use to
	 * add and remove it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if(audioService != null) {
				if(seekBar != null) {
					int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if(position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
	private static boolean sharedFlag = true;

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio173197_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
		if(toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout wrapper = (LinearLayout)findViewById(R.id.music_controls);
			if(wrapper != null) {
				wrapper.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(primaryColor);
	}

	/**
	 * Builds the share text as title, then a parenthesised list of album, album artist and track
	 * artist, skipping empty ones. A shareable item's uri is appended after that. For example,
	 * "Song", album "A" and track artist "B" give "Song (A, B)". An item without a title falls
	 * back to its uri, and one with neither gives "", so callers fall back to the app name.
	 */
	private String formatNowPlaying(AudioItem item) {
		String displayString = "";

		if(item != null) {
			if(item.title != null && item.title.length() > 0) {
				displayString = item.title;
				final String albumTitle = item.album;
				final String albumArtist = item.albumArtist;
				final String trackArtist = item.artist;
				final boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
				final boolean hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
				final boolean hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
				if(hasAlbumTitle || hasAlbumArtist || hasTrackArtist) {
					displayString += " (";
					if(hasAlbumTitle) {
						displayString += albumTitle; // "Album"
						if(hasAlbumArtist)
							displayString += ", " + albumArtist; // "Album, Album Artist"
						if(hasTrackArtist)
							displayString += ", " + trackArtist; // "Album, Album Artist, Track Artist" or "Album, Track Artist"
					} else if(hasAlbumArtist) {
						displayString += albumArtist; // "Album Artist"
						if(hasTrackArtist)
							displayString += ", " + trackArtist; // "Album Artist, Track Artist"
					} else if(hasTrackArtist)
						displayString += trackArtist; // "Track Artist"
					displayString += ")";
				}
				// A remote item also gets its uri after a space, so "Song (A, B)" with uri u
				// becomes "Song (A, B) u". The whole text is then wrapped in the listening_to
				// string.
				if(item.isRemote()) {
					if(displayString.length() > 0)
						displayString += " ";
					displayString += item.uri;
				}
			} else if(item.uri != null && item.uri.length() > 0) {
				displayString = item.uri;
			}
		}

		return displayString.length() > 0 ? getString(R.string.listening_to, displayString) : "";
	}

	/**
	 * Stores the pending type and index first, because the permission result arrives later and
	 * only carries the request code. The item type 1, 2 or 3 is itself used as that request code,
	 * so onRequestPermissionsResult can map it back. When storage access is already granted, it
	 * acts at once and clears the pending values.
	 */
	private void requestRingtonePermission(int itemType, int index) {
		pendingItemType = itemType;
		pendingItemIndex = index;

		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingItemType = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// pendingItemType still equals itemType here, unless the dialog
								// outlived another request.
								ActivityCompat.requestPermissions(Radio173197.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingItemType);
								break;
							default:
								pendingItemType = -1;
								pendingItemIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialog) {
						pendingItemType = -1;
						pendingItemIndex = -1;
					}
				});
			} else
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, itemType);
		} else {
			switch(itemType) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default: // Do nothing
			}
			pendingItemType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for a ringtone, that the device has phone
	 * service. Each failure shows its own toast. On success it hands the item, the playlist folder
	 * and the RingtoneManager type to SetRingtoneService.
	 */
	private void setAsSound(int index, int soundType) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if(playlist != null) {
				if(playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if(item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else if(!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(serviceIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist's current index first and takes the item from the adapter, so nothing
	 * starts when the adapter has no item at that index. The service gets this playlist and a play
	 * intent with the index.
	 */
	private void playTrack(int index) {
		if(playlist != null)
			playlist.setCurrentIndex(index);
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
			startService(playIntent);
			// refreshPlaybackUi reloads the title from the service only when this field is null,
			// so clearing it makes the new track's text appear.
			trackTitleView = null;
			if(!playerBound) {
				playerBinding = true;
				// When the service is not bound yet, the bind's onServiceConnected calls
				// refreshPlaybackUi instead.
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service, so only a device that reports
	 * PHONE_TYPE_NONE loses the ringtone option.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite only exists from API 23. Earlier versions grant the setting at
		// install, so they count as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1 to 3 are the item types that requestRingtonePermission passed in, and
		// pendingItemIndex supplies the track. The pending values are cleared afterwards in every
		// case, including a denial.
		switch(requestCode) {
			case 1:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingItemType = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestWriteSettingsPermission uses when it opens the system
		// write-settings screen. On return, if writing is now allowed, the stored request goes on
		// to the storage permission step; otherwise it is dropped.
		if(requestCode== 50) {
			if(canWriteSettings()) {
				if(pendingItemType != -1 && pendingItemIndex != -1) {
					requestRingtonePermission(pendingItemType, pendingItemIndex);
				}
			} else {
				pendingItemType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the pending request, then asks the user before opening the system screen for this
	 * package. The flow continues in onActivityResult with request code 50.
	 */
	private void requestWriteSettingsPermission(int itemType, int index) {
		pendingItemType = itemType;
		pendingItemIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingItemType = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent updateIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						updateIntent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
						startActivityForResult(updateIntent, 50);
						break;
					default:
						pendingItemType = -1;
						pendingItemIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialog) {
				pendingItemType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which argument. A cancel
	 * by back or an outside tap goes to onCancel instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onResponse, DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, onResponse).
				setNegativeButton(android.R.string.cancel, onResponse).
				setOnCancelListener(onCancel).create().show();
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// A service that is playing a different playlist counts as not playing here, so this
		// screen then shows the play button. Exactly one of play and pause is visible afterwards,
		// provided both buttons exist.
		if(playing && isPlayingThisPlaylist())
			playing = true;
		else
			playing = false;
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null id is never new. An id equal to lastBadHtml is also not new, which makes
	 * onPrepareDialog show empty info for that stream instead of fetching it again.
	 */
	private boolean isNewTrack(String id) {
		return id != null && !id.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String path) {
		// The cache service turns the stored name into a full path. The result is false when no
		// cache service is connected or the name is null or empty.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Receives the results of a StreamInfoTask2 lookup for a live stream. The callbacks post to
	 * the handler before they touch dialogs or the title, and each ending path removes dialog 3
	 * and clears infoTask and pendingTrackItem so that a new lookup can start.
	 */
	class StreamInfoListener implements TrackInfoTask.ParseErrorListener, TrackInfoTask.ErrorListener {
		final Radio173197 activity;
		private final AudioItem item;
		
		StreamInfoListener(Radio173197 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void onTrackInfo(final TrackInfo2 trackInfo) {
			showTrackInfo(item, trackInfo);
		}

		@Override
		public void onTrackInfoFailed() {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.removeDialog(3);
						// trackID is set only by onStreamInfoDeserializationError, and isNewTrack is false for
						// null. A read error that arrives before any parse error leaves the title
						// unchanged.
						if(activity.isNewTrack(trackID)) {
							activity.setTrackTitle(activity.getResources().getString(R.string.error_getting_track_info));
						}
						infoTask = null;
						pendingTrackItem = null;
					}
				});
			}
		}

		private volatile String trackID;

		@Override
		public void onStreamInfoDeserializationError(String id, String html) {
			trackID = id;
			lastBadHtml = html;
			trackInfoError(id);
		}

		@Override
		public void onError(MetadataException e) {
			trackInfoError(e.id);
		}
		
		/**
		 * Removes the progress dialog, and shows error_parsing_webpage as the title only when the
		 * failing id is new.
		 */
		private void trackInfoError(final String id) {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.removeDialog(3);
						if(activity.isNewTrack(id)) {
							activity.setTrackTitle(activity.getResources().getString(R.string.error_parsing_webpage));
						}
						infoTask = null;
						pendingTrackItem = null;
					}
				});
			}
		}
	}
	
	/**
	 * Handles lookups for items that are not live streams, made by MetadataTask or StreamInfoTask.
	 * It matches StreamInfoListener except that results go to showMetadataInfo, and a failed read
	 * always replaces the title with error_getting_track_info.
	 */
	class MetadataListener implements TrackInfoTask.ParseErrorListener, TrackInfoTask.ErrorListener {
		final Radio173197 activity;
		private final AudioItem item;
		
		MetadataListener(Radio173197 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}
		
		@Override
		public void onTrackInfo(final TrackInfo2 trackInfo) {
			showMetadataInfo(item, trackInfo);
		}

		@Override
		public void onTrackInfoFailed() {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.removeDialog(3);
						activity.setTrackTitle(activity.getResources().getString(R.string.error_getting_track_info));
						infoTask = null;
						pendingTrackItem = null;
					}
				});
			}
		}

		private volatile String trackID;

		@Override
		public void onStreamInfoDeserializationError(String id, String html) {
			trackID = id;
			lastBadHtml = html;
			trackInfoError(id);
		}

		@Override
		public void onError(MetadataException e) {
			trackInfoError(e.id);
		}
		
		private void trackInfoError(final String id) {
			if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.removeDialog(3);
						if(activity.isNewTrack(id)) {
							activity.setTrackTitle(activity.getResources().getString(R.string.error_parsing_webpage));
						}
						infoTask = null;
						pendingTrackItem = null;
					}
				});
			}
		}
	}
	
	/**
	 * Clears the lookup state on the calling thread, then builds and shows the dialog text on the
	 * UI thread. For example, item title "Station" with song title "Tune" gives "Station", two
	 * line separators, then "Tune". An empty song title leaves just "Station".
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
		infoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			// Runs on UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// The check is by reference against TrackInfo2.empty(), which onPrepareDialog
					// passes for a stream that is not new. In that case, or with null, only the
					// item title is shown and the shoutcast section stays empty.
					if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
						String newline = System.getProperty("line.separator");
						if(trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero streamStatus reads as online. The five lines cover status,
						// current and unique listeners, peak, maximum and bitrate, each from its
						// own string resource.
						shoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline //
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline //
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline //
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline //
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrack(item.uri);
				}
			});
		}
	}

	/**
	 * Copies title, album, artist, year and description straight from the lookup result, with no
	 * shoutcast text. It then shows dialog 2 scrolled to the top.
	 */
	private void showMetadataInfo(final AudioItem item, final TrackInfo trackInfo) {
		infoTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			// Runs on UI thread
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					trackInfoTitle = trackInfo.title;
					trackInfoAlbum = trackInfo.album;
					trackInfoArtist = trackInfo.artist;
					trackInfoYear = trackInfo.year;
					trackInfoShoutcast = "";
					trackInfoDescription = trackInfo.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrack(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// onCreateItemContextMenu adds each item with the track index as its id and the action as
		// its group. An id of -1 therefore cannot be a track and goes to the superclass.
		int trackIndex = item.getItemId();

		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		int itemGroup = item.getGroupId();
		// Group 6 only records the item and opens progress dialog 3, and the lookup itself starts
		// in onPrepareDialog.
		if (itemGroup == 6) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingTrackItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (itemGroup) {
			case 1:
				// When writing system settings is not allowed, the user is first sent to the
				// write-settings screen. onActivityResult then continues with
				// requestRingtonePermission using the same type and index.
				if (ringtoneAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(1, trackIndex);
					} else {
						requestRingtonePermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(2, trackIndex);
					} else {
						requestRingtonePermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (!canWriteSettings()) {
						requestWriteSettingsPermission(3, trackIndex);
					} else {
						requestRingtonePermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if (!shareAllowed)
					break;
				// sendIntent stays null when the playlist or item is missing, so only the toast
				// appears and no chooser opens.
				Intent sendIntent = null;
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						String displayString = formatNowPlaying(selectedItem);

						// use the app description in place of the track name, if track name is blank.
						if (displayString.length() == 0) {
							displayString = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, displayString);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
				break;
			default:
				Intent intent;
				switch (itemGroup) {
					// Group 11 downloads the track and starts it when the download ends. The play
					// intent carries the index, player type 3, playlist id, manager prefix, title
					// and a PendingIntent that reloads the playlist file. Each PendingIntent gets
					// a fresh IdGenerator code, because PendingIntent would otherwise hand back an
					// earlier one whose intent differs only in extras.
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								int requestCode = IdGenerator.next();
								Playlist list = this.playlist;
								String trackTitle = audioItem.title;
								Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
								playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
								if (list != null)
									playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", list.id);
								playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173197_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", trackTitle);
								}
								Intent loadIntent = Radio173197_PlaylistManager.createLoadIntent(this, "Radio173197_playlist.json");
								playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingIntent != null) {
									// With a connected cache service the download starts directly.
									// Otherwise the DOWNLOAD action carries the same uri and
									// autoplay PendingIntent to the service.
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
									} else {
										Intent startIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										startIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
										startIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
										startIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(startIntent);
									}
									// This break leaves the inner switch and reaches the return
									// below it. A null PendingIntent instead shows the error
									// toast.
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						return true;
					// Group 12 downloads without autoplay, either through the connected cache
					// service or by a DOWNLOAD intent with AUTOPLAY false. Live streams and items
					// that cannot be downloaded are skipped.
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri);
									return true;
								}
								Intent startIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
								startIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
								startService(startIntent);
								return true;
							}
						}
						return true;
					case 13:
						// Cancelling needs a connected cache service; without one the action does
						// nothing.
						if (this.playlist != null && audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						return true;
					case 14:
					case 15:
						playTrack(trackIndex);
						break;
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track, so a menu on another row cannot pause the track
					// that is playing.
					case 16:
						if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
						return true;
					case 17:
						if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
						return true;
					// Group 18 resets the saved progress for the track to 0 in the cache service.
					// For the track that is playing it also resets the player position. The
					// adapter is then refreshed so that the rows redraw their progress.
					case 18:
						if (audioService != null && this.playlist != null) {
							boolean trackListChanged = false;
							if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								audioService.resetPosition();
								if (audioCacheService != null) {
									audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
								}
								trackListChanged = true;
							} else if (audioCacheService != null) {
								audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
								trackListChanged = true;
							}
							if (trackListChanged) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						return true;
					// Group 19 deletes the cached file, through the connected service when there
					// is one and otherwise with a DELETE intent carrying the uri.
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(trackIndex);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCachedFile(audioItem.uri);
								} else {
									Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								}
							}
						}
						return true;
					default:
						return super.onContextItemSelected(item);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
		}

		return true;
	}

	@Override
	public void onItemClick(int index) {
		// A negative index means no row, so nothing plays.
		if(index < 0) {
			return;
		} else {
			playTrack(index);
		}
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the track index as its item id and the action code as its group, which
	 * onContextItemSelected decodes. The ringtone entry is offered only on devices with phone
	 * service, while the other sound entries and share depend only on their flags.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if(playlist == null || !playlist.isValidIndex(index))
			return;
		AudioItem item = playlist.getItem(index);
		if(item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if(ringtoneAllowed && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The shuffle cases leave handled true, so the superclass does not see the item after the
	 * order is changed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		RepeatMode repeatMode;
		
		switch(item.getItemId()) {
			// Saves the list position and state first so they survive the reload, then asks the
			// manager to expand the track list again.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.shuffle_mode_off:
				setPlaylistOrder(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistOrder(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else
					handled = false;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else
					handled = false;
				break;
			case R.id.stop:
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.share:
				// While the service is active, its now-playing text is used, unless it is the
				// no_track placeholder, followed by the uri of a remote current item. Otherwise
				// the playlist's current item is formatted. When nothing remains, the app name is
				// shared.
				String displayString = "";
				if(audioService != null && audioService.isActive()) {
					String songTitle = audioService.getNowPlayingText();
					if(songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
						displayString = getString(R.string.listening_to, songTitle);
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(displayString.length() > 0)
							displayString += " ";
						displayString += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					displayString = formatNowPlaying(playlist.getCurrentItem());
				}

				// use the app description in place of the track name, if track name is blank.
				if(displayString.length() == 0) {
					displayString = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, displayString);
				startActivity(sendIntent);
				break;
			default:
				handled = false;
		}
	
		if(!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When share is visible it is forced into the action bar with its own icon; otherwise it
		// is removed from the menu.
		if(shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when refreshNeeded is set. If a refresh was started before
		// the menu existed, the animation starts now that the item can be found.
		if(refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if(refreshAnimating)
				startRefreshAnimation();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Dialog 2 is the info dialog; its inflated view is kept in trackInfoView for onPrepareDialog
	 * and for saving the scroll offset. Dialog 3 is an indeterminate progress dialog whose cancel
	 * stops the running task. removeDialog makes the activity forget it, so the next showDialog(3)
	 * builds it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		android.app.Dialog dialog = null;
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		switch(id) {
			case 2:
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3: {
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(infoTask != null) {
								infoTask.cancel(true);
								infoTask = null;
								pendingTrackItem = null;
								removeDialog(3);
							}
						}
					});
					dialog = progressDialog;
				}
				break;
			default: dialog = super.onCreateDialog(id);
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2: {
					// Each section, from artist to description, shows its heading, divider and
					// text only when its value is non-empty, and hides all three otherwise. A
					// missing title shows track_has_no_title.
					if(showingTrackInfo && trackInfoView != null) {
						TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(textView != null)
							textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View bar = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							if(bar != null)
								bar.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if(heading != null)
								heading.setVisibility(View.GONE);
							if(bar != null)
								bar.setVisibility(View.GONE);
							if(textView != null)
								textView.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.album_heading);
						bar = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView)trackInfoView.findViewById(R.id.album_text);
						if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							if(bar != null)
								bar.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if(heading != null)
								heading.setVisibility(View.GONE);
							if(bar != null)
								bar.setVisibility(View.GONE);
							if(textView != null)
								textView.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.year_heading);
						bar = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView)trackInfoView.findViewById(R.id.year_text);
						if(trackInfoYear != null && trackInfoYear.length() > 0) {
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							if(bar != null)
								bar.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if(heading != null)
								heading.setVisibility(View.GONE);
							if(bar != null)
								bar.setVisibility(View.GONE);
							if(textView != null)
								textView.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						bar = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							if(bar != null)
								bar.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if(heading != null)
								heading.setVisibility(View.GONE);
							if(bar != null)
								bar.setVisibility(View.GONE);
							if(textView != null)
								textView.setVisibility(View.GONE);
						}
						heading = trackInfoView.findViewById(R.id.description_heading);
						bar = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView)trackInfoView.findViewById(R.id.description_text);
						if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if(heading != null)
								heading.setVisibility(View.VISIBLE);
							if(bar != null)
								bar.setVisibility(View.VISIBLE);
							if(textView != null) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null)
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						} else {
							if(heading != null)
								heading.setVisibility(View.GONE);
							if(bar != null)
								bar.setVisibility(View.GONE);
							if(textView != null) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3:
				// Chooses the lookup for the pending item. A new live stream uses StreamInfoTask2
				// on its uri, while a stream that is not new shows empty info without a request.
				// An asset is read by MetadataTask from the asset file, and any other item uses
				// StreamInfoTask on its uri. Each task is stored in infoTask so that cancelling
				// the dialog can stop it.
				if(pendingTrackItem != null) {
					if(pendingTrackItem.type.isLiveStream()) {
						if(isNewTrack(pendingTrackItem.uri)) {
							final AudioItem item = pendingTrackItem;
							pendingTrackItem = item;
							StreamInfoListener listener = new StreamInfoListener(this, item);
							StreamInfoTask2 task = new StreamInfoTask2(listener);
							infoTask = task;
							task.execute(new String[]{ item.uri });
						} else {
							showTrackInfo(pendingTrackItem, TrackInfo2.empty());
						}
					} else {
						final AudioItem item = pendingTrackItem;
						pendingTrackItem = item;
						MetadataListener listener = new MetadataListener(this, item);
						if(pendingTrackItem.isAsset()) {
							MetadataTask task = new MetadataTask(listener);
							infoTask = task;
							try {
								String path = pendingTrackItem.uri;
								String dir = playlist != null ? playlist.folder : null;
								// With folder "music" and uri "a.mp3" the asset path becomes
								// "music/a.mp3". A null or empty folder leaves the uri as it is.
								if(dir != null && !"".equals(dir))
									path = dir + "/" + path;
								task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
							} catch(IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingTrackItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							infoTask = task;
							task.execute(new String[]{ item.uri });
						}
					}
				} else {
					// With no pending item there is nothing to look up, so the progress dialog is
					// removed on the next message.
					if(handler != null) {
						handler.post(new Runnable() {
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

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the running lookup, the info text, the refresh flags and the title under the keys
	 * onCreate reads back, so both lists of keys must stay in step. The scroll offset is read from
	 * the live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		inForeground = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder's serviceRef gives the service. The playlist is settled after the UI
			// refresh below, so buttons and title first show the service as it is.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			playerBound = true;
			refreshPlaybackUi();
			if(audioService != null && isPlayingThisPlaylist()) {
				if(audioService.getState() == PlaybackState.Paused) {
					if(progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}
			// If the service already holds a non-empty playlist that is the same as this one, the
			// activity adopts the service's instance so both share one current index. If the
			// service has none or an empty one, it takes this playlist.
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// For example, a service paused on this playlist is not idle, so autoplay leaves
				// the user's paused track alone. A service paused on another playlist, or one that
				// is stopped, is idle.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				// An explicit autoPlayTrack wins over a pending start at track 0. Both are used
				// once and cleared whether or not playback starts.
				if(autoPlayTrack >= 0) {
					if(idle)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if(autoPlayPending) {
					if(idle)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The cache service first switches to the shared cache file, then merges in this
			// screen's own cache data.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio173197_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			metadataTask = null;
		}
	};

	@Override
	protected void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Binding with the START action and player type 3 creates the service if needed.
		// onServiceConnected finishes the set-up.
		if(!playerBound && !playerBinding) {
			playerBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null. onStop unregisters it and
		// clears the field, so every onStart registers each receiver exactly once.
		// broadcastManager comes from onCreate, which runs earlier.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		refreshPlaybackUi();
	}

	/**
	 * Acts only while the service plays this playlist. The title is reloaded only when
	 * trackTitleView is null, as it is after onStop or playTrack, and an inactive service just
	 * shows "0:00".
	 */
	private void refreshPlaybackUi() {
		if(audioService != null && isPlayingThisPlaylist()) {
			if(audioService.isActive()) {
				if(trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if(position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if(audioService.isPlaying()) {
					if(timeCurrentView != null) {
						// Removing first keeps a second call from starting a second chain that
						// would update twice a second.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Without a menu item, refreshAnimating remembers the request so that onCreateOptionsMenu can
	 * start the animation later.
	 */
	private void startRefreshAnimation() {
		if(refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimating = false;
		} else
			refreshAnimating = true;
	}

	private void stopRefreshAnimation() {
		if(refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		refreshAnimating = false;
	}

	private boolean isPlayingThisPlaylist() {
		boolean isPlaying = false;

		// Compares through isSamePlaylist, so the service's own Playlist instance counts when it
		// holds the same list.
		if(audioService != null && playlist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			isPlaying = playlist.isSamePlaylist(currentPlaylist);
		}
		return isPlaying;
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Saves only when the list is managed by the manager and no save or expand is already
		// under way.
		if(playlistExpandable && !Radio173197_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if(loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		
		// Stops the blinker and both progress chains, then shows the time view again in case the
		// blinker left it hidden.
		if(progressBlinker != null)
			progressBlinker.stop();
		if(timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		if(seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		
		if(playerBound || playerBinding) {
			unbindService(playerConnection);
			playerBound = false;
			playerBinding = false;
		}
		
		if(audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if(ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if(playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Views cached in fields are cleared so the next refresh looks them up again and reloads
		// the title.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Cancels the running lookup so that its listener does not act on this activity after
		// destruction.
		if(infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}

	/**
	 * maxAgeMillis is a maximum age in milliseconds for the saved list. The manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Runs in Radio173197_PlaylistManager, which reads the named file; the reply comes to
		// PlaylistManagerReceiver.
		Intent loadIntent = new Intent("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.action.LOAD", null, this, Radio173197_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173197_playlist.json");
		loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void expandPlaylist() {
		// Builds a base playlist with the path, modes and owner class, and stores it with
		// setLoadedPlaylist before sending EXPAND with the resource array ids, because the manager
		// takes the list from there. SAVE_AFTER_EXPANDING also writes the result to the same file.
		// The refresh animation runs until PLAYLIST_EXPANDED or ERROR_EXPANDING stops it.
		Intent expandIntent = new Intent("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173197_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173197/radio_playlist_620622_614544_173197";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistOrder();
		expander.repeatMode = RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio173197_PlaylistManager.setLoadedPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173197_track_files);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173197_track_titles);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173197_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173197_track_types);
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173197_playlist.json");
		expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	private void refreshPlaylistAdapter() {
		
		if(recyclerView == null)
			return;
		
		// The first call creates the adapter with the row layout, and later calls only swap its
		// playlist. The list then scrolls back to the "listIndex" that savePlaybackState stored, 0
		// if there is none.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173197));
		} else {
			AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setPlaylist(playlist);
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Uses the same idle rule as playerConnection for autoplay. When neither autoPlayTrack nor
		// autoPlayPending is set, it returns without touching either.
		if(playlist != null && audioService != null) {
			boolean samePlaylist = false;
			if(autoPlayTrack >= 0) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(autoPlayPending) {
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * statusText is kept even when the view does not exist yet, so it can be saved and restored
	 * later.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if(trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void setTimeText(String newValue) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		
		if(timeCurrentView != null) {
			timeCurrentView.setText(newValue);
		}
	}

	@Override
	public void onClick(View v) {
		if(v != null) {
			int id = v.getId();
			// Play sends the playlist's current index, or 0 without a playlist, together with
			// player type 3, after giving the service this playlist.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if(id == R.id.prev) {
				// When the service plays this playlist, previous and next go to the service.
				// Otherwise only the local current index moves, and the rows redraw to show it.
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.next) {
				if(isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if(playlist != null) {
					playlist.advance(AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id == R.id.indicator_shuffle) {
				ShuffleMode order = getPlaylistOrder();
				if(order == ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id == R.id.indicator_repeat) {
				// Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS to OFF.
				// Without a playlist the mode counts as OFF, so the first tap gives ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
				switch(mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Sets the order on both the activity's and the service's playlist so they agree. It stores
	 * the mode name under PLAYLIST_MODE with a synchronous commit. The toast appears only when a
	 * message is given, so menu choices that pass null change the order silently.
	 */
	private void setPlaylistOrder(ShuffleMode order, String message) {
		
		if(playlist != null)
			playlist.shuffleMode = order;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
			servicePlaylist.shuffleMode = order;

		SharedPreferences settings = getPlayerPreferences();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Updates the service through setRepeatMode and the local playlist directly, then stores the
	 * name under REPEAT_MODE in the shared player preferences.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;
		
		SharedPreferences settings = getPlayerPreferences();
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reuses one Toast, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private ShuffleMode getPlaylistOrder() {
		// The playlist's mode comes first, then the service's, and SEQUENTIAL is used when neither
		// exists.
		ShuffleMode mode = null;
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			} else if(audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private SharedPreferences getPlayerPreferences() {
		// This file name is shared with the other audio screens, so shuffle and repeat settings
		// apply across them.
		return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
	}

	private String soundTypeName(int type) {
		int typeLabel;
		
		// Only the three RingtoneManager types have labels, and any other value throws
		// IllegalArgumentException.
		switch(type) {
			case RingtoneManager.TYPE_ALARM:
				typeLabel = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeLabel = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				typeLabel = R.string.ringtone;
				break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(typeLabel);
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, and
	 * that is stored as 0.
	 */
	private void savePlaybackState() {
		if(layoutManager != null) {
			// Stores the first fully visible row, and for a loaded playlist also its player state
			// name and current index. refreshPlaylistAdapter reads "listIndex" back.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", index);
					if(playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	private void applyToolbarColors(int defaultColor) {
		int theme = 0;
		// With -1, the control colour is read from the toolbar theme. If the theme attribute is
		// missing, the field keeps its previous value. The accent colour starts from that value
		// and is replaced by the theme's accent when a theme exists.
		if(defaultColor == -1) {
			theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				defaultColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
				this.defaultColor = defaultColor;
			}
		} else {
			this.defaultColor = defaultColor;
		}
		accentColor = this.defaultColor;
		theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if(theme != 0) {
			accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.defaultColor);
		}
		
		// Play, pause and stop are tinted with SRC_IN, so only the shape of the icon keeps its
		// alpha, while the title and time text take the same colour.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}

		// Track title
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.defaultColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.defaultColor);
		}

		imageView = (ImageView)findViewById(R.id.stop);
		if(imageView != null) {
			imageView.setColorFilter(this.defaultColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped, so this screen does not show its
			// progress or state.
			if(!isPlayingThisPlaylist())
				return;

			if("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
				PlaybackState state = PlaybackState.valueOf(stateName);
				// Paused shows play and starts the blinker. Playing refreshes the time chain and
				// shows pause. Preparing takes the service title and resets time to 0:00. Stopped
				// resets the seek bar and time and shows play. Every state ends with an adapter
				// refresh so the rows show their new status.
				switch(state) {
					case Paused:
						updatePlayPauseButtons(false);
						if(progressBlinker != null)
							progressBlinker.start();
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if(progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if(progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if(progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// A stop blanks the title unless it already shows the no_track
						// placeholder.
						if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. A new text arriving while the
				// service is stopped and the title is not the placeholder is blanked instead of
				// shown.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if(audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if(!"com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Carries the service's current track and playback state over to a newly loaded playlist
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// The receiver assigns the new list to playlist before calling this, so the check below
		// compares the service's list with the new one. When the two are equal, the index mapping
		// is skipped and only the state is copied. When they differ and are not the same playlist,
		// the method returns without giving the service anything.
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.prepare();
				if(!servicePlaylist.isEqualTo(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// For example, if the service's index is 4 but the item there no longer
					// matches the item it plays, the item is looked up in the new list, first as
					// an item and then by uri. If it is found at 2, the new list's current index
					// becomes 2. If it is not found, the result is -1 and the index stays as it
					// was.
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1)
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's player state, and the service then plays
				// from this list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean shouldResume;
			String action = intent.getAction();
			
			if("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldResume is worked out before playlist is replaced, so it compares the
				// service's list with the previous one. A service with no list also resumes.
				shouldResume = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				RepeatMode loopMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist tempPlaylist = Radio173197_PlaylistManager.getLoadedPlaylist();
				if(tempPlaylist != null) {
					// The new list always starts with repeat OFF and keeps the current shuffle
					// order. After merging it is saved, and the service takes it when shouldResume
					// holds.
					playlist = tempPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					// Merge updated track list with track-list part of active playlist
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					savePlaylist();
					if(shouldResume) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					if(audioService != null && isPlayingThisPlaylist()) {
						if(audioService.getState() == PlaybackState.Paused) {
							if(progressBlinker != null)
								progressBlinker.start();
						}
					}
				}
			} else if("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved list, the track list is expanded from resources instead.
				expandPlaylist();
			} else if("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, except that the manager has already saved the list
				// and the refresh animation stops here.
				shouldResume = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false;
				RepeatMode loopMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistOrder();
				Playlist tempPlaylist = Radio173197_PlaylistManager.getLoadedPlaylist();
				if(tempPlaylist != null) {
					playlist = tempPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					// Merge updated track list with track-list part of active playlist
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if(shouldResume) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				if(statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status) {
						// Only an expand error has something to undo here, the running refresh
						// animation.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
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

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause, so the list position survives even if the process ends before
		// onStop.
		savePlaybackState();
		inForeground = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// A list that was expanded last time is expanded again. A saved one is reloaded if it is
		// at most a day old, since 60 * 60 * 1000 * 24 = 86,400,000 ms.
		if(playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio173197_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if(status == PlaylistStatus.SAVED)
				loadPlaylist(60 * 60 * 1000 * 24); // One day's worth of milliseconds
		}
	}

	/**
	 * The list is handed over through setLoadedPlaylist before the SAVE intent starts, because the
	 * manager takes it from there.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.action.SAVE", null, this, Radio173197_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173197_playlist.json");
		Radio173197_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must be set before onStart registers the receivers.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio173197_activity_title);

		// Inflates the radio controls into the stub. If that yields no view, the stub is hidden so
		// that no empty space remains.
		ViewStub playerStub = (ViewStub)findViewById(R.id.music_controls);
		if(playerStub != null) {
			playerStub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated controls keep the id they have in their own layout.
			playerStub.setInflatedId(View.NO_ID);
			View playerLayout = playerStub.inflate();
			if(playerLayout == null)
				playerStub.setVisibility(View.GONE);
		}
		
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if(themeColor == -1)
			themeColor = AppInfo.getAccentColor(this);

		// restoring is true when a lookup was running at save time. Together with showingTrackInfo
		// it changes the load age below.
		boolean restoring = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			restoring = (pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo")) != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText =  savedInstanceState.getString("StatusText");
			if(statusText != null)
				setTrackTitle(statusText);
			refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded =  savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean fromNotification = false;
		Intent mainIntent = getIntent();
		if(mainIntent != null) {
			fromNotification = mainIntent.getBooleanExtra("fromNotification", false);
			// The autoplay extra is read only on a fresh create, so a rotation does not start the
			// track again.
			if(savedInstanceState == null)
				autoPlayTrack = mainIntent.getIntExtra("AutoPlayTrack", -1);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		
		// When the manager is idle, an expandable list is loaded with a one-day limit, or with 0
		// when a dialog or lookup is being restored. Otherwise the list is built straight from the
		// resource arrays.
		if(!Radio173197_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio173197_track_types, R.array.Radio173197_track_files);
			if(playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist((!showingTrackInfo && !restoring) ? 60 * 60 * 1000 * 24 : 0); // One day's worth of milliseconds
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173197/radio_playlist_620622_614544_173197";
				expander = expander.fromResources(this, R.array.Radio173197_track_files, R.array.Radio173197_track_titles, R.array.Radio173197_track_descriptions, R.array.Radio173197_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistOrder();
				expander.repeatMode = RepeatMode.OFF;
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, its broadcast will deliver the list. On a fresh create
			// the refresh flags are computed here, and the animation starts if an expand is
			// running.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio173197_track_types, R.array.Radio173197_track_files);
				refreshNeeded = playlistExpandable;
			}
			if(Radio173197_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			rotation = display.getRotation();
		
		// Passing -1 takes the control colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private static String getEventName() {
		// Always gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private int rotation = -1;

	// Brings the cache state of each track in line with the files on storage and the player
	final class RadioLoadTask extends AsyncTask {
		/**
		 * doInBackground reads this field without a check, so it must be set before execute.
		 */
		Radio173197 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist tracks = activity.playlist;
			boolean changed = false;
			if(tracks != null && activity.audioCacheService != null) {
				boolean storageReadable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if(activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if(track != null) {
							String uri = track.uri;
							boolean isCurrent = track.matches(currentItem);
							if(activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached) {
									// A track marked cached whose file is gone, or cannot be read,
									// loses the mark.
									if(!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setCached(uri, false);
										changed = true;
									}
								} else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if(downloadAllowed && status == CacheItem.CacheState.QUEUED) {
									if(track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(track.uri);
									}
								} else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if(playingThisPlaylist && isCurrent) {
								CacheItem.CacheState playState;
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A current track that is neither playing nor paused keeps its
									// status.
									if(!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(uri, playState);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for(int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = activity.playlist.getItem(i);
						if(track != null) {
							String uri = track.uri;
							if(activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.cached) {
									if(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setCached(uri, false);
								} else {
									if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setCached(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if(activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// Redraws the rows only for a run that was not cancelled and changed something.
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Clears the track info strings before a lookup's result fills them.
	 */
	void clearStrings() {
		trackInfoTitle = null;
		trackInfoAlbum = null;
		trackInfoArtist = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
	}

	/**
	 * A field the lookup left without a value reads as empty.
	 */
	void adjustTrackInfoData() {
		if(trackInfoTitle == null) trackInfoTitle = "";
		if(trackInfoAlbum == null) trackInfoAlbum = "";
		if(trackInfoArtist == null) trackInfoArtist = "";
		if(trackInfoYear == null) trackInfoYear = "";
		if(trackInfoShoutcast == null) trackInfoShoutcast = "";
		if(trackInfoDescription == null) trackInfoDescription = "";
	}

	void prepareTrackInfoDialog() {
		// Makes the next info dialog open at the top instead of at a saved offset.
		trackInfoScrollY = 0;
	}

	/**
	 * Passes a StreamInfoTask2 result to showTrackInfo. After an HTTP or not-a-status-page error
	 * the url is stored in lastBadHtml, so isNewTrack reports that uri as not new and the next
	 * request for it shows empty info instead of fetching again.
	 */
	static final class TrackInfoFetchListener implements StreamInfoTask2.DownloadListener {
		private final Radio173197 radio;
		private final AudioItem item;

		TrackInfoFetchListener(Radio173197 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo2 trackInfo) {
			radio.showTrackInfo(item, trackInfo);
		}

		@Override
		public final void onError(String url, int result) {
			switch (result) {
			// Only these two results keep the html on the radio.
			case StreamInfoTask2.ERROR_HTTP:
			case StreamInfoTask2.ERROR_NOT_A_STATUS_PAGE:
				radio.lastBadHtml = url;
				break;

			default:
				break;
			}
		}

	}

	/**
	 * Builds the dialog from the item's title and description plus artist, album and year from the
	 * result, or empty ones for a null result. It calls removeDialog and showDialog directly, so
	 * it must run on the UI thread.
	 */
	static final class TrackInfoLoadListener implements TrackInfoListener {
		private final Radio173197 radio;
		private final AudioItem item;

		TrackInfoLoadListener(Radio173197 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			radio.removeDialog(3);

			radio.clearStrings();
			radio.trackInfoTitle = item.title;

			if (trackInfo != null) {
				radio.trackInfoArtist = trackInfo.artist;
				radio.trackInfoAlbum = trackInfo.album;
				radio.trackInfoYear = trackInfo.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.adjustTrackInfoData();

			radio.showingTrackInfo = true;
			radio.prepareTrackInfoDialog();
			radio.showDialog(2);
		}

	}

	/**
	 * Local item only
	 *
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		private final Radio173197 radio;
		private final AudioItem item;

		ShowTrackInfoRunnable(Radio173197 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		/**
		 * Shows the item's title and description alone, without a lookup, with the other fields
		 * empty and the dialog at the top.
		 */
		@Override
		public final void run() {
			radio.removeDialog(3);

			radio.clearStrings();
			radio.prepareTrackInfoDialog();

			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.adjustTrackInfoData();

			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}

	}

	/**
	 * Ends a lookup by removing progress dialog 3 and showing the unable_to_get_track_info toast.
	 */
	static final class TrackInfoErrorRunnable implements Runnable {
		private final Radio173197 radio;

		TrackInfoErrorRunnable(Radio173197 radio) {
			this.radio = radio;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
