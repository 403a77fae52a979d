/*
 * Runs a radio playlist screen: a list of stations or tracks with play, pause and stop controls,
 * driven by an AudioService bound in onStart and released in onStop. The playlist is either built
 * directly from resource arrays or obtained through the Radio173213_PlaylistManager service, whose
 * LOAD, EXPAND and SAVE replies arrive as local broadcasts; each new playlist is handed to the
 * audio service, keeping its current track. Playback state, position, now-playing text and errors
 * come back through a local broadcast receiver that only reacts while the service is playing this
 * screen's playlist. Long-pressing a row opens track info (a progress dialog, then a details
 * dialog), ringtone setting after permission checks, sharing, and cache actions.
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

public class Radio173213 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	private static boolean firstLaunch = true;

	/**
	 * One static instance shared by every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, small enough for int arithmetic before widening to long;
	 * passed as the playlist max age from onCreate and onRestart.
	 */
	private static final long ONE_DAY_MILLIES = 24 * 3600 * 1000;

	private int controlsBackgroundColor;
	/**
	 * Last text written to the title view by setTrackTitle; saved in the instance state and
	 * compared with the no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Background reconciliation of cache states; cancelled and dropped in onStop.
	 */
	private Radio173213.PlaylistCacheTask playlistCacheTask;
	/**
	 * Root of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog fills its
	 * children and onSaveInstanceState reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
	 * reapplied by a posted runnable in onPrepareDialog; reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are written by setTrackInfo, read by onPrepareDialog for dialog 2 and
	 * carried through the instance state bundle so a recreated activity shows the same details.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog(3), consumed by onPrepareDialog, and
	 * saved as a parcelable so a recreated activity restarts the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask currentTask;
	/**
	 * Uri of the last live stream whose lookup returned no info; isNewHtml compares against it so
	 * that stream is not queried again. Volatile because it is also written from showTrackInfo
	 * callers that may not run on the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Whether the resource playlist must go through the playlist manager's expand step; decides
	 * whether onRestart reloads and onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch not coming from a notification; the first of
	 * onServiceConnected or setupAdapter that has both a playlist and a service plays track 0 and
	 * clears it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item, kept only when refreshNeeded; refreshSpinning remembers a spinner request
	 * made before the menu existed, and both flags survive recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	/**
	 * True while the details dialog is open; cleared by its OK and cancel handlers, and it gates
	 * the fill in onPrepareDialog.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private MetadataTask2 cacheHelper;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not fetched yet; onCreate loads it from AppInfo, and the share fallback passes it
	 * to AppInfo.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Ringtone request code (1 to 3) and list position kept while a permission dialog or the
	 * write-settings screen is open; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast so a new message replaces the shown one.
	 */
	private Toast toast = null;
	private int themeColorValue = -536870913;
	private int toolbarColorValue = -536870913;
	/**
	 * playerBound is set by the connection callback; playerBindRequested marks a bindService call
	 * already made, so onStart does not bind twice and onStop unbinds even before the connection
	 * arrived.
	 */
	private boolean playerBound = false;
	private boolean playerBindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start; it takes
	 * precedence over autoPlayPending and is consumed once a playlist and service are both
	 * available.
	 */
	private int autoPlayTrack = -1;

	/** Talks to the Audio Service */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder carries a reference to the service; the reference may yield null, which
			// the checks below allow for.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			playerBound = true;
			isRadio();
			updatePlaybackUi();
			// A service already paused on this playlist is shown by blinking the elapsed time.
			if (audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			if (playlist != null && audioService != null)
			{
				// If the service already holds the same playlist, the activity adopts the
				// service's instance so the current index and player state stay in step; an empty
				// or missing service playlist receives ours instead. A different non-empty
				// playlist is left in the service.
				Playlist lastPlaylist = audioService.getPlaylist();
				if (lastPlaylist != null && lastPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(lastPlaylist))
					{
						playlist = lastPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(isCachingEnabled());
						isCachingEnabled();
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(lastPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(isCachingEnabled());
				}
				isCachingEnabled();
				// Auto-play only starts playback when the service is stopped, or paused on another
				// playlist, so a track already playing here is not restarted; the request is
				// consumed either way.
				if (autoPlayTrack >= 0)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			playerBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Points the cache service at its main data file, then merges this screen's own cache
			// file into it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio173213_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Dropping cacheHelper on disconnect keeps no reference into the released service.
			cacheBound = false;
			cacheHelper = null;
			isCachingEnabled();
		}
	};

	// Toggles the elapsed time view on and off while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips blinkVisible, so the time view alternates between shown and hidden;
			// stopBlinking forces it back to visible.
			if (timeCurrentView != null)
			{
				if (blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reposts itself every 1000 ms only while the service reports playing, so the chain
			// ends by itself on pause or stop; updatePlaybackUi starts it again.
			if (audioService == null)
				return;
			int position;
			if (progressBar != null)
			{
				position = audioService.getPosition();
				// A position of -1 means the service has none; the bar is still given that value
				// and the text reads "0:00".
				if (position != -1)
				{
					progressBar.setProgress(position);
					setTimeText(formatTime(position));
				}
				else
				{
					progressBar.setProgress(position);
					setTimeText("0:00");
				}
				if (audioService.isPlaying())
					progressBar.postDelayed(progressUpdater, 1000L);
				return;
			}
			// Without a seek bar only the elapsed time text is kept current.
			isRadio();
			position = audioService.getPosition();
			if (position != -1)
				setTimeText(formatTime(position));
			else
				setTimeText("0:00");
			if (audioService.isPlaying())
				timeCurrentView.postDelayed(progressUpdater, 1000L);
		}
	};

	/**
	 * Example: title "Song", album empty, artist "Band", year "1999" and path "x.mp3" give "Song
	 * (Band, 1999) x.mp3", wrapped in the listening_to string. With no title the path alone is
	 * used, and with neither the result is empty.
	 */
	private String buildTrackTitle(AudioItem item)
	{
		String track = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// With an album the order is album, artist, year: album "A" and artist "B" without
				// a year give "T (A, B)"; year alone gives "T (1999)".
				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";
					if (hasAlbum)
					{
						details += album;
						if (hasArtist)
							details += ", " + artist;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasArtist)
					{
						details += artist;
						if (hasYear)
							details += ", " + year;
					}
					else if (hasYear)
					{
						details += year;
					}
					title = details + ")";
				}

				// The uri is appended only for remote items; a local item yields the decorated
				// title alone.
				if (item.isRemote())
				{
					track = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					track = title;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					track = item.uri;
				}
			}
		}

		// An empty result lets callers substitute the app name.
		return track.length() > 0 ? getString(R.string.listening_to, track) : "";
	}

	/**
	 * Stores type and position first so the rationale dialog, the system permission reply and
	 * onActivityResult can finish the request; when storage writing is already granted the
	 * ringtone is set at once and the pending values are cleared.
	 */
	private void requestRingtonePermission(int ringtoneType, int position)
	{
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = position;
		// A result other than PERMISSION_GRANTED means storage writing is not granted yet. The
		// ringtone type is then used as the permission request code, and
		// onRequestPermissionsResult maps it back.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				// Both buttons share one listener: OK issues the request with the stored code,
				// Cancel or dismissal clears the pending values so a later reply is ignored.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio173213.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
				return;
			}
			// No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
			return;
		}
		// Request codes 1, 2 and 3 stand for the ringtone types 1, 2 and 4
		switch (ringtoneType)
		{
			case 1:
				setTrackAsRingtone(position, 1);
				break;
			case 2:
				setTrackAsRingtone(position, 2);
				break;
			case 3:
				setTrackAsRingtone(position, 4);
				break;
			default:
				break;
		}
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	private void refreshPlaylist(long maxAge)
	{
		// Asks the playlist manager service to load the saved JSON playlist, passing the max age
		// in milliseconds (86,400,000 from onCreate and onRestart, 0 when a track info dialog is
		// being shown or fetched). The answer comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.action.LOAD", null,
			this, Radio173213_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173213_playlist.json");
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// Called from the lookup task listeners; the dialog work is posted to the handler, which
		// was created with the activity on its main thread.
		this.currentTask = null;
		this.pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Dismisses the "getting track info" progress dialog before opening the
					// details dialog filled from the fields.
					removeDialog(3);
					setTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A missing or empty result records the uri so isNewHtml skips this stream on
					// the next request and shows empty info directly.
					if (trackInfo == null || trackInfo == TrackInfo2.empty())
						lastBadHtml = item.uri;
				}
			});
		}
	}

	/**
	 * Forgets the finished lookup and its item, as showTrackInfo does.
	 */
	void clearTrackInfo()
	{
		this.currentTask = null;
		this.pendingItem = null;
	}

	/**
	 * The info dialog opens scrolled to its top.
	 */
	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog, so the next showDialog builds its views from the fields.
	 */
	void refreshTrackInfoViews()
	{
		removeDialog(2);
	}

	private void setPlaylistMode(final Playlist.ShuffleMode playlistMode, final String message)
	{
		// The mode is written to the local playlist, the service's playlist and the shared
		// preferences, so getPlaylistMode and later loads see the same value.
		if (playlist != null)
		{
			playlist.shuffleMode = playlistMode;
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = playlistMode;
		}
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the saved mode is in place before
				// getPlaylistMode reads it again.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message)
	{
		if (audioService != null)
		{
			// The service is told through setRepeatMode, while the local playlist field is set
			// directly; the mode name is persisted under "REPEAT_MODE".
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences pref = getPrefs();
		if (pref != null)
		{
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	// Fills the track info dialog fields from the item and its stream metadata
	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// The song title from the stream follows the item title after a blank line, for
			// example "Radio X", blank line, "Artist - Song"; with an empty song title only the
			// item title is used.
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
			// A nonzero streamStatus selects the online text; the listener counts and bitrate
			// follow, one per line.
			shoutcast = new StringBuilder()
				.append(getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(trackInfo.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always cleared, so onPrepareDialog hides those sections and
		// shows title, stream data and description only.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showPermissionDialog(final String message,
		final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons share clickListener, which tells them apart by the which argument;
		// cancelListener covers back-press and outside taps.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing flag counts only when the service is playing this screen's playlist, so
		// another screen's playback leaves the play button showing.
		if (playing && isPlayingOurPlaylist())
		{
			playing = true;
		}
		else
		{
			playing = false;
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			// Exactly one of play and pause is visible at a time.
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private static boolean isPodcast()
	{
		return false;
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise the cache service
	 * maps the name to a path and the file's existence decides.
	 */
	private boolean isAudioFileCached(final String filePath)
	{
		AudioCacheService cacheService = audioCacheService;
		return (cacheService != null
			&& filePath != null && filePath.length() > 0
			&& new File(cacheService.getFilePath(filePath)).exists());
	}

	private boolean isNewHtml(String htmlDetail)
	{
		// A null uri is never treated as new, so no lookup starts for it.
		return (htmlDetail != null && !htmlDetail.equals(lastBadHtml));
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	private void requestWriteSettings(int ringtoneType, int position)
	{
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = position;
		// OK opens the system write-settings screen for this package with request code 50;
		// onActivityResult resumes from the stored pending values.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
							startActivityForResult(intent, 50);
							return;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							return;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	// Hands a freshly loaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// At the call sites the playlist field already refers to newPlaylist, so isEqualTo checks
		// whether the service still holds that same list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A service playing an unrelated playlist is left untouched.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's current index is kept when it still points at the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item, then by uri. Example: service on "b" at index 4 with a stale index,
					// new list has "b" at 2, so index 2 becomes current.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's player state before it replaces the
				// service's playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(final String message)
	{
		if (message != null && message.length() > 0)
		{
			// The toast is created once with empty text and reused, so rapid messages replace each
			// other instead of queueing.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isRadio()
	{
		return true;
	}

	private void applyThemeColor(int themeColor)
	{
		// -1 asks for the control color of the toolbar theme; if that theme attribute is missing,
		// themeColorValue keeps its previous value.
		if (themeColor == -1)
		{
			int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0)
			{
				themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeAttr));
				themeColorValue = themeColor;
			}
		}
		else
		{
			themeColorValue = themeColor;
		}
		// The toolbar color starts as the theme color and becomes the accent derived from the
		// toolbar theme when one is set.
		toolbarColorValue = themeColorValue;
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			toolbarColorValue = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColorValue);
		}
		// Play, pause and stop icons are tinted with SRC_IN and the title and time texts take the
		// same color.
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) view.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) view.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(themeColorValue);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(themeColorValue);
		view = (ImageView) findViewById(R.id.stop);
		if (view != null) view.setColorFilter(themeColorValue, PorterDuff.Mode.SRC_IN);
	}

	private void setTrackAsRingtone(int position, final int type)
	{
		// Checks run in order: storage mounted, a playlist present, a valid row, not a live
		// stream, and telephony for a phone ringtone (type 1); each failure shows its own toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				final AudioItem currentItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (currentItem != null)
				{
					if (currentItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == 1)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The work is handed to SetRingtoneService with the item, the playlist folder
					// and the ringtone type (1, 2 or 4); its reply arrives as a broadcast for
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", currentItem);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
			ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTimeText(String timeText)
	{
		// The view is looked up once and cached; onStop keeps it, while trackTitleView and
		// progressBar are cleared there.
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	private static boolean isNowPlayingTextEnabled()
	{
		return true;
	}

	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		// The item comes from the adapter, so nothing plays when the list has no adapter or the
		// index has no item.
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
			// again, because it only sets the title when that view is null.
			trackTitleView = null;
			// If the connection is not live, the play intent is also used to bind;
			// onServiceConnected then refreshes the UI.
			if (!playerBound)
			{
				playerBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setTrackTitle(final String title)
	{
		// statusText is kept even when the view is missing, so it can be saved and restored.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private static boolean isCachingEnabled()
	{
		return false;
	}

	private static Playlist.RepeatMode defaultRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	private String ringtoneTypeName(int type)
	{
		int typeId;
		// Types 1, 2 and 4 are the only ones callers pass; any other value throws
		// IllegalArgumentException.
		switch (type)
		{
			case 1:
				typeId = R.string.ringtone;
				break;
			case 2:
				typeId = R.string.notification_sound;
				break;
			case 4:
				typeId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeId);
	}

	private static String analyticsEventName()
	{
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private void refreshPlaylistFiles()
	{
		// Built with the application context, the EXPAND request expands the resource arrays into
		// a playlist and saves it to the JSON file afterwards.
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio173213_PlaylistManager.class);
		// An expander with the path, modes and owner class is registered as the manager's current
		// playlist before the service starts, so the service works on it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio173213/radio_playlist_620622_614544_173213";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = getClass().getName();
		Radio173213_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173213_track_files);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173213_track_titles);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173213_track_descriptions);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173213_track_types);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173213_playlist.json");
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The refresh spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		showRefreshProgress();
	}

	private void setupAdapter()
	{
		if (recyclerView == null)
			return;

		// The first call creates the adapter with this activity as click and context-menu
		// listener; later calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173213));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Restores the first row saved by savePlaybackState, defaulting to row 0.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
		// Same auto-play rule as onServiceConnected: autoPlayTrack wins over autoPlayPending, and
		// playback starts only if the service is stopped or paused on another playlist. Both flags
		// are cleared after a try; with neither set the method returns early.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
			}
			else
				return;
			autoPlayPending = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holds shuffle and repeat modes, unlike getPreferences, which
		// holds the list position.
		return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences pref = getPrefs();
		// Order of precedence: the saved preference, then the local playlist, then the service,
		// then SEQUENTIAL. valueOf throws if the saved name matches no ShuffleMode constant.
		String savedMode = pref != null ? pref.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}
			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, seen when no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						// Player state name and current track index go into the activity's own
						// preferences together with the list position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingOurPlaylist()
	{
		// True only when a service is bound, a playlist exists and the service's playlist is the
		// same list; most UI updates and broadcasts are gated on it.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void stopBlinking()
	{
		// Visibility is forced back on so a stop during the hidden half of a blink does not leave
		// the time invisible.
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private boolean canWriteSettings()
	{
		// From API 23 writing system settings needs a user grant checked at runtime; older
		// versions need none.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony. Wi-Fi-only devices report
		// PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	// Shows the refresh progress once the menu item exists, otherwise remembers to do so
	private void showRefreshProgress()
	{
		boolean startWhenReady;
		if (refreshMenuItem != null)
		{
			// expandActionView shows the refresh progress in the menu item's action view.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		}
		else
		{
			startWhenReady = true;
		}
		// True means the spinner is still owed; onCreateOptionsMenu starts it and the flag is
		// saved across recreation.
		refreshSpinning = startWhenReady;
	}

	private void resetProgress()
	{
		if (progressBar == null)
		{
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null)
		{
			// Puts both the bar and the time text back to the start, as on a stop.
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	private void updatePlaybackUi()
	{
		// Only the service's playback of this playlist is reflected; otherwise the controls are
		// left as they are.
		if (audioService != null && isPlayingOurPlaylist())
		{
			if (audioService.isActive())
			{
				// The title is filled only when the view is not cached, so playTrack clears the
				// cache to force a new title.
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// Removing before posting keeps a single updater chain running instead of one
					// more per call.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.action.SAVE", null,
			this, Radio173213_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173213_playlist.json");
		// The current playlist is registered with the manager before the SAVE request so the
		// service writes this list; the reply is PLAYLIST_SAVED.
		Radio173213_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// RecyclerView reports -1 for a row that is gone, so negative positions are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry uses the row position as its item id; the group id picks the action in
		// onContextItemSelected (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share).
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The phone ringtone entry also needs telephony, matching the check in
			// setTrackAsRingtone.
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio173213_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the write-settings screen opened by requestWriteSettings; if the
		// grant now holds, the flow continues with the storage permission step for the stored type
		// and row, otherwise the pending values are cleared.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	// Called when button is clicked
	@Override
	public void onClick(View viewClicked)
	{
		if (viewClicked != null)
		{
			int id = viewClicked.getId();
			// Play hands this playlist to the service and starts it at the current index, or 0
			// without a playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
					return;
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return;
				}
			}
			else
			{
				if (id == R.id.prev)
				{
					// Previous and next go through the service when it plays this playlist;
					// otherwise only the local cursor moves and the list is redrawn.
					if (isPlayingOurPlaylist())
					{
						startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next)
				{
					if (isPlayingOurPlaylist())
					{
						startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
						return;
					}
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle)
				{
					// Shuffle toggles between SEQUENTIAL and SHUFFLE, announced with a toast.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					}
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					return;
				}
				if (id == R.id.indicator_repeat)
				{
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
					// playlist or mode counts as OFF.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem itemSelected)
	{
		int itemId = itemSelected.getItemId();
		// An id of -1 carries no row and goes to the superclass.
		if (itemId != -1)
		{
			int groupId = itemSelected.getGroupId();
			if (groupId != 6)
			{
				Intent shareIntent = null;
				boolean listChanged = false;
				groups:
				switch (groupId)
				{
					// Ringtone, notification and alarm first make sure system settings can be
					// written, then go through the storage permission step with request codes 1, 2
					// and 3.
					case 1:
						if (ringtoneAllowed)
						{
							if (canWriteSettings())
							{
								requestRingtonePermission(1, itemId);
								return true;
							}
							requestWriteSettings(1, itemId);
							return true;
						}
						break;
					case 2:
						if (notificationAllowed)
						{
							if (canWriteSettings())
							{
								requestRingtonePermission(2, itemId);
								return true;
							}
							requestWriteSettings(2, itemId);
							return true;
						}
						break;
					case 3:
						if (alarmAllowed)
						{
							if (canWriteSettings())
							{
								requestRingtonePermission(3, itemId);
								return true;
							}
							requestWriteSettings(3, itemId);
							return true;
						}
						break;
					case 4:
						// Share sends the built track title as plain text, or the listening_to
						// text with the app name when the title is empty.
						if (shareAllowed)
						{
							int messageId;
							if (playlist != null)
							{
								AudioItem item = playlist.getItem(itemId);
								if (item != null)
								{
									String title = buildTrackTitle(item);
									String text = title.length() == 0
										? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : title;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", text);
								}
								else
								{
									messageId = R.string.error_could_not_get_selected_item;
									Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								messageId = R.string.error_no_playlist;
								Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null)
							{
								startActivity(shareIntent);
								return true;
							}
						}
						break;
					default:
					{
						Intent cacheIntent;
						Intent controlIntent;
						switch (groupId)
						{
							// Downloads with autoplay: the play intent carries the track index,
							// player type, playlist id, manager prefix, optional title and a load
							// PendingIntent, so the service can reload the playlist and play once
							// the file is ready. Each PendingIntent gets its own IdGenerator
							// request code so they do not replace each other.
							case 11:
								if (playlist != null)
								{
									AudioItem item = playlist.getItem(itemId);
									if (item != null && item.isDownloadable() && !item.type.isLiveStream())
									{
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = item.title;
										Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY",
											null, this, AudioService.class);
										playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
										if (currentPlaylist != null)
										{
											playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
											Radio173213_PlaylistManager.getActionPrefix());
										if (title != null && !title.isEmpty())
										{
											playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
										}
										Intent loadIntent = Radio173213_PlaylistManager.createLoadIntent(this, "Radio173213_playlist.json");
										playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (pendingIntent != null)
										{
											if (audioCacheService != null)
											{
												// Autoplay downloads call startDownload directly
												// when the cache service is bound, otherwise they
												// start AudioCacheService with a DOWNLOAD intent
												// carrying the same autoplay PendingIntent.
												audioCacheService.startDownload(item.uri, false, true, pendingIntent);
												// With the cache pendingIntent bound, the download is
												// started directly. Otherwise AudioCacheService is
												// started with the same request and the same
												// autoplay intent.
												break;
											}
											Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
											downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;
							// Download without autoplay, through the bound cache service when
							// there is one, else through a DOWNLOAD intent.
							case 12:
								if (playlist != null)
								{
									AudioItem item = playlist.getItem(itemId);
									if (item != null && item.isDownloadable() && !item.type.isLiveStream())
									{
										if (audioCacheService != null)
										{
											audioCacheService.downloadFile(item.uri);
											return true;
										}
										cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
										cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
										startService(cacheIntent);
										return true;
									}
								}
								break groups;
							// Cancelling needs the bound cache service; without it nothing happens
							// and the item still counts as handled.
							case 13:
								if (playlist != null && audioCacheService != null)
								{
									AudioItem item = playlist.getItem(itemId);
									if (item != null)
									{
										audioCacheService.cancelDownload(item.uri);
										return true;
									}
								}
								break groups;
							case 14:
							case 15:
								playTrack(itemId);
								break;
							// Pause and stop act only when the row is the current track of the
							// playlist the service is playing.
							case 16:
								if (audioService != null && playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
								{
									audioService.playerType = 3;
									audioService.setAutoStart(false);
									controlIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(controlIntent);
									return true;
								}
								break groups;
							case 17:
								if (audioService != null && playlist != null
									&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
								{
									audioService.playerType = 3;
									audioService.setAutoStart(false);
									controlIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(controlIntent);
									return true;
								}
								break groups;
							// Resets progress to 0: for the service's current track both the
							// player position and the cached progress, for other rows only the
							// cached progress; the list is redrawn when something changed.
							case 18:
								if (audioService != null && playlist != null)
								{
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
									{
										audioService.playerType = 3;
										audioService.setAutoStart(false);
										audioService.resetPosition();
										if (audioCacheService != null)
										{
											audioCacheService.setProgress(playlist.getUri(itemId), 0);
										}
										listChanged = true;
									}
									else if (audioCacheService != null)
									{
										audioCacheService.setProgress(playlist.getUri(itemId), 0);
										listChanged = true;
									}
									if (listChanged)
									{
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;
							// Deletes the cached file through the bound service or, when unbound,
							// through a DELETE intent.
							case 19:
								if (playlist != null)
								{
									AudioItem item = playlist.getItem(itemId);
									if (item != null)
									{
										if (audioCacheService != null)
										{
											audioCacheService.deleteCachedFile(item.uri);
											return true;
										}
										cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
										startService(cacheIntent);
										return true;
									}
								}
								break groups;
							default:
								return super.onContextItemSelected(itemSelected);
						}
						// Only the cases that break out of this inner switch with a plain break
						// reach this point and return true.
						analyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			else if (playlist != null)
			{
				// Track info: the item is parked in pendingItem and the progress dialog is shown;
				// onPrepareDialog starts the lookup.
				AudioItem item = playlist.getItem(itemId);
				if (item != null)
				{
					pendingItem = item;
					showDialog(3);
				}
			}
			return true;
		}
		return super.onContextItemSelected(itemSelected);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio173213_activity_title);
		// The control bar is inflated from a ViewStub with the radio layout; if inflation yields
		// nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID leaves the inflated layout's own root id in place.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean gettingTrackInfo;
		// On recreation the info dialog state, status text and refresh flags come back from the
		// bundle; a saved pendingItem means a lookup was in progress.
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// The auto-play extra is read only on a fresh start, so a rotation does not replay the
			// track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}
		// Auto-play of the first track is wanted only on a fresh start that did not come from a
		// notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is idle, an expandable playlist is loaded from its saved JSON, with max
		// age 0 if an info dialog is being shown or fetched; otherwise the playlist is built from
		// the resource arrays and shown at once.
		if (!Radio173213_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio173213_track_types, R.array.Radio173213_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				refreshPlaylist(!showingTrackInfo && !gettingTrackInfo ? ONE_DAY_MILLIES : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Radio173213/radio_playlist_620622_614544_173213";
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio173213_track_files,
					R.array.Radio173213_track_titles,
					R.array.Radio173213_track_descriptions,
					R.array.Radio173213_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				setupAdapter();
			}
		}
		else
		{
			// When the manager is busy, its broadcast will supply the playlist; only the
			// expandable flag is set on a fresh start and the spinner is shown if an expansion is
			// running.
			if (savedInstanceState == null)
			{
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio173213_track_types,
					R.array.Radio173213_track_files);
			}
			if (Radio173213_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// STREAM_MUSIC makes the volume keys control playback volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The current display rotation is stored in the rotation field.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			rotation = defaultDisplay.getRotation();
		}
		// -1 makes applyThemeColor derive the color from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Dialog 2 is the details dialog; its inflated view is kept in trackInfoView, and
			// closing it either way clears showingTrackInfo.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
			// Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup task,
			// forgets the item and removes the dialog so it is rebuilt next time.
			case 3:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon when sharing is shown, and
		// removed otherwise.
		if (shareMenuShown)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for a playlist that needs refreshing; a spinner requested
		// before the menu existed starts here.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// The lookup is cancelled so its listener does not try to show a dialog on a destroyed
		// activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		if (progressBlinker != null)
			progressBlinker.stop();
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem itemSelected)
	{
		boolean handled;
		switch (itemSelected.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before the playlist is replaced by the expansion.
				savePlaybackState();
				refreshPlaylistFiles();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share:
			{
				// Share text comes from the service when it is active: listening_to with the
				// now-playing text (skipping the no_track placeholder), then the uri of a remote
				// current item after a space. Without an active service the playlist's current
				// item is described by buildTrackTitle, and an empty result falls back to the app
				// name.
				String message = "";
				if (audioService != null && audioService.isActive())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
						{
							message = message + " ";
						}
						message = message + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = buildTrackTitle(playlist.getCurrentItem());
				}
				String text = message.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : message;
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (!handled)
		{
			return super.onOptionsItemSelected(itemSelected);
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list position and playlist state whenever the activity leaves the foreground.
		savePlaybackState();
		// configChanging is set in onRetainCustomNonConfigurationInstance and reset here.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section (artist, album, year, stream data, description) is shown with its
			// heading and divider only when its text is non-empty, and hidden as a whole
			// otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty title shows the track_has_no_title text.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied through post because the scroll view
						// has no size until the dialog is laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Preparing dialog 3 starts the lookup for pendingItem; after a recreation this also
			// restarts a lookup saved in the instance state.
			final AudioItem item = this.pendingItem;
			if (item != null)
			{
				// Live streams are queried with StreamInfoTask2 unless this uri last returned no
				// info, in which case empty info is shown directly.
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						this.pendingItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo2 trackInfo)
							{
								showTrackInfo(item, trackInfo);
							}
						});
						currentTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(TrackInfo2 trackInfo)
					{
						showTrackInfo(item, trackInfo);
					}
				};
				// Asset tracks are read by MetadataTask from an asset file descriptor; the path is
				// prefixed with the playlist folder, so folder "F" and uri "a.mp3" open "F/a.mp3".
				if (item.isAsset())
				{
					MetadataTask task = new MetadataTask(listener);
					currentTask = task;
					try
					{
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						currentTask = null;
						this.pendingItem = null;
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
						return;
					}
				}
				// Other tracks are queried by StreamInfoTask using the uri.
				StreamInfoTask task = new StreamInfoTask(listener);
				currentTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item the progress dialog is removed right away.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// An empty results array, from an interrupted request, sets nothing.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsRingtone(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared after every reply, granted or not.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back to an expandable playlist: an EXPANDED status triggers a new expansion, a
		// SAVED one a reload with the one-day max age.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Radio173213_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylistFiles();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				refreshPlaylist(ONE_DAY_MILLIES);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change; onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the details dialog is open;
		// otherwise no offset is saved and onCreate's default of 0 applies.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is read on every start.
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Binds once per start; START with player type 3 creates the service if needed, and
		// onServiceConnected completes the setup.
		if (!playerBound && !playerBindRequested)
		{
			playerBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Each local receiver is registered only if not already present; onStop unregisters them
		// and sets them to null so the next onStart registers them again.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the controls in line with the service when the connection already exists.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio173213_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (playlistCacheTask != null)
		{
			playlistCacheTask.cancel(true);
			playlistCacheTask = null;
		}
		// Unbinds when bound or merely requested, since bindService was called in both cases.
		if (playerBound || playerBindRequested)
		{
			unbindService(playerConnection);
			playerBound = false;
			playerBindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so they are looked up again, and the updater chain is stopped.
		trackTitleView = null;
		progressBar = null;
		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 leaves the control bar background unchanged; the foreground color is always passed to
		// applyThemeColor.
		if (backgroundColor != -1)
		{
			controlsBackgroundColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(controlsBackgroundColor);
			}
		}
		applyThemeColor(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The service is updated later only if it had no playlist or held the list being
			// replaced; that is decided before the playlist field changes.
			boolean loaded = "com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action);
			boolean updateService = false;
			if (loaded)
			{
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = true;
				}
				// A loaded playlist gets repeat OFF and the saved shuffle mode, is synced with the
				// service, shown, and saved back through the manager.
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio173213_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPodcast();
					isRadio();
					updatePlaybackUi();
					if (audioService != null && isPlayingOurPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			// A missing saved playlist is rebuilt by expanding the resource arrays.
			if ("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				refreshPlaylistFiles();
				return;
			}
			// An expanded playlist is adopted as on load, without saving again here, and the
			// refresh spinner stops.
			if ("com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					updateService = true;
				}
				Playlist.RepeatMode repeatMode = defaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio173213_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					setupAdapter();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				hideRefreshProgress();
				return;
			}
			if (!"com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra names a PlaylistStatus; valueOf throws on an unknown name. Only
				// ERROR_EXPANDING has a visible effect, hiding the spinner.
				String status = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCachingEnabled();
		}
	}

	/** Receives playback broadcasts from the audio service */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this screen's playlist.
			if (!isPlayingOurPlaylist())
			{
				return;
			}
			if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
				// Preparing shows the now-playing text and the pause button with progress at zero;
				// Stopped resets progress and clears the title unless it holds the no_track text;
				// Playing refreshes everything and restarts the updater; Paused shows play and
				// blinks the time.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Playing:
						isPodcast();
						isRadio();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					// The position comes from the SEEK_POSITION extra, 0 if absent.
					int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setTimeText(formatTime(position));
					return;
				}
				isRadio();
				int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
				setTimeText(formatTime(position));
				return;
			}
			if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingTextEnabled();
				String nowPlaying = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder; a text arriving while the
				// service is stopped blanks the title unless the title currently shows that
				// placeholder.
				if (nowPlaying != null && nowPlaying.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				else
				{
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}
			if (!"com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action))
			{
				// Errors are shown in the title line.
				String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class PlaylistCacheTask extends AsyncTask
	{
		/**
		 * Must be set before execute; the task reads the activity's playlist, services and list
		 * from the background thread.
		 */
		Radio173213 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Nothing is checked without a playlist and a bound cache service; the result is then
			// false.
			if (playlist != null && activity.audioCacheService != null)
			{
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean downloadAllowed = NetworkState.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// When another playlist is playing, an empty item stands in as the comparison
					// value for isCurrent.
					boolean playingOurs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingOurs ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String path = item.uri;
							boolean isCurrent = item.matches(currentItem);
							if (activity.audioCacheService.isDownloaded(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								// A record marked cached whose file is missing, or with storage
								// unavailable, loses the cached flag; a DOWNLOADED record not yet
								// marked cached becomes cached if its file exists, else returns to
								// NONE.
								if (cacheItem.cached)
								{
									if (!(storageAvailable && activity.isAudioFileCached(cacheItem.fileName)))
									{
										activity.audioCacheService.setCached(path, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageAvailable && activity.isAudioFileCached(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(path, true);
									}
									else
									{
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when downloading is allowed and the
								// item is a downloadable non-live track; a PLAYING or STREAMING
								// mark on any row other than the current one of this playlist
								// becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurs || !isCurrent))
								{
									activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track of this playlist takes STREAMING, PLAYING or
							// PAUSED from the service; when the service is neither playing nor
							// paused the row is left as is.
							if (playingOurs && isCurrent)
							{
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setStatus(path, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run: a cached record with
					// its file present is skipped, one without it is uncached, and a DOWNLOADED
					// record becomes cached or NONE.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String path = item.uri;
							if (activity.audioCacheService.isDownloaded(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								if (cacheItem.cached)
								{
									if (storageAvailable && activity.isAudioFileCached(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setCached(path, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageAvailable && activity.isAudioFileCached(cacheItem.fileName))
									{
										activity.audioCacheService.setCached(path, true);
									}
									else
									{
										activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Reports whether any record changed so onPostExecute can skip a redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;
			// The list is redrawn only when the task was not cancelled and something changed.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
