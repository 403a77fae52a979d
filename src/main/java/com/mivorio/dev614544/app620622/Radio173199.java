/*
 * Shows a radio station list and the controls that play it through a bound audio service. The
 * playlist is built straight from resource arrays, or, when those entries must first be expanded,
 * it is loaded, expanded and saved by a separate playlist manager service that replies with local
 * broadcasts. A loaded playlist is handed to the audio service when the service has none or
 * already plays the same list. From then on the service's state, position and now-playing
 * broadcasts drive the title, time, blink timer and play/pause buttons. onStart binds the service
 * and registers the receivers; onStop saves the playlist, unbinds and unregisters them, so every
 * callback assumes the binding made in onStart. Long-pressing a row opens a context menu: track
 * info lookups, set-as-sound requests behind storage and write-settings permission steps, sharing,
 * and cache downloads.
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

public class Radio173199 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	
	private static boolean initialRun = true;
	/**
	 * Static, so one navigation helper is shared by every instance; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentNavigation = new MivorioActivity.ActivityHelper();

	/**
	 * Dialog id for the finished track info; the progress dialog shown while info is fetched uses
	 * DIALOG_ABOUT_TRACK + 1, so ids 2 and 3 are both taken here.
	 */
	static final int DIALOG_ABOUT_TRACK = 2;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending set-as-sound request.
	 */
	static final int ACTIVITY_WRITE_SETTINGS_RESULT = 50;
	
	/**
	 * -1 means the accent color has not been looked up yet; onCreate fills it once and later
	 * recreations reuse it.
	 */
	int accentColor = -1;
	
	/**
	 * The pending set-as-sound request: code 1, 2 or 3 (ringtone, notification, alarm) and the
	 * playlist index. Every completion, refusal or cancel path puts both back to -1, so -1 means
	 * nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	
	private Toast toast = null;
	/**
	 * Colors used until applyToolbarColors replaces them with ones from the toolbar theme or
	 * swatch.
	 */
	private int toolbarColor, toolbarTextColor = 0xDFFFFFFF, toolbarAccentColor = 0xDFFFFFFF;
	
	/**
	 * audioServiceBound turns true only once the connection callback arrives. audioServiceStarted
	 * turns true as soon as bindService is issued, so onStart does not bind twice while a
	 * connection is still pending. onStop clears both and unbinds if either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;
	private boolean cacheBound;
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	
	private SeekBar seekBar;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareOption = true;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;

    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible while
     * playback is paused.
     */
    private boolean blinkVisible = false;
	/**
	 * Mirrors the text last put in the title view. It is saved with the instance state and
	 * compared with the no_track string to decide when the title may be cleared.
	 */
	private String statusText;
	
    /**
     * Created with the activity on the main thread; used to post dialog work, including callbacks
     * that may arrive from lookup tasks.
     */
    private final Handler handler = new Handler();
	private int displayRotation = -1;
	
	private CacheSyncTask cacheTask;

	/**
	 * State of the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
	 * them into trackInfoView, and onSaveInstanceState / onCreate carry them across recreation.
	 */
	View trackInfoView;
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Non-null while a track info lookup is pending; it is saved so a recreated activity knows a
	 * lookup was in progress.
	 */
	AudioItem infoItem;
	TrackInfoTask infoTask;
	/**
	 * URI of the last live stream whose lookup returned no info; a later request for the same
	 * stream shows empty info without starting another lookup.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources include entries the playlist manager must expand. It drives
	 * the refresh menu item, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * One-shot auto-play requests: a track index from the launch intent (-1 for none) and a flag
	 * to start the first track. Whichever of refreshPlaylistView or onServiceConnected first has
	 * both a playlist and the service consumes them.
	 */
	private int autoPlayTrack = -1;
	private boolean configRetained;
	
	/**
	 * Set only while the menu exists and needRefreshAction is true. Until then
	 * startRefreshAnimation records its request in startProgressWhenReady, and onCreateOptionsMenu
	 * replays it.
	 */
	private MenuItem refreshItem;
	private AudioCacheService cacheService;
	private MetadataTask2 bindHelper;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private LocalBroadcastManager broadcastManager;

	/**
	 * True only when the service is bound, a playlist exists and the service is playing that same
	 * playlist; most UI updates from the service are gated on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null) && (this.playlist != null) && this.playlist.isSamePlaylist(audioService.getPlaylist());
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache changes need no UI update here.
		}
	}

	/**
	 * Receives the replies to the load, expand and save requests that loadPlaylistService,
	 * reloadPlaylist and savePlaylist send to the playlist manager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the service has no playlist or already plays this one, hand it the loaded one.
				boolean playThisOne = false;
				if (audioService != null) {
					playThisOne = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				
				// Repeat starts OFF; the shuffle mode is read before the field is reassigned, so
				// it comes from the previous playlist, then the service, then SEQUENTIAL.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaylistMode();
				Playlist loadedPlaylist = Radio173199_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					
					// The field was assigned first, so the loaded list takes over the service's
					// current track index and player state before the rows are drawn.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					// The loaded list, now carrying these modes, goes back to the manager to be
					// written to the same file.
					savePlaylist();

					if (playThisOne) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateUiFromService();

					// A paused player left no blinking running after the list was swapped, so the
					// blink restarts here.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				        if (blinkTimer != null) blinkTimer.start();
					}					
				}
			}
			else if ("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// First time loading, or the cached saved one has expired.
				// Expand the tracks to a playlist.
				reloadPlaylist();
			}
			else if ("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case, minus saving and the UI refresh: reloadPlaylist
				// already asked the manager to save after expanding.
				boolean playThisOne = false;
				if (audioService != null) {
					playThisOne = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode order = getPlaylistMode();
				Playlist loadedPlaylist = Radio173199_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = order;
					
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					if (playThisOne) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager returned no playlist, so the refresh animation
				// started by reloadPlaylist always ends with this reply.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus. Only an expansion error stops the animation, because only
					// expansion starts it.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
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
	 * Registered in onStart for the two outcomes of SetRingtoneService; neither outcome changes
	 * the screen.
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
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist, or any broadcast arriving before the service is
			// bound, are dropped before the action is examined.
			if (!isPlayingThisPlaylist()) return;
			if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
				// Handle the state change.
				String stateString = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
				// The STATE extra must hold a PlaybackState name; valueOf throws for null or an
				// unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					// A new track is loading: show its text, show pause, stop any blink and make
					// the time visible, since blinking may have left it invisible, then reset
					// position to zero.
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
			        if (blinkTimer != null && timeCurrentView != null) {
			        	blinkTimer.stop();
			            timeCurrentView.setVisibility(View.VISIBLE);
			        }
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;

				case Stopped:
					// onStop nulls seekBar, so it is looked up again here before being reset.
					if (seekBar == null) seekBar = (SeekBar) findViewById(com.mivorio.dev614544.app620622.R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
			        if ((blinkTimer != null) && (timeCurrentView != null)) {
			        	blinkTimer.stop();
			            timeCurrentView.setVisibility(View.VISIBLE);
			        }
					// Clear the status text if we're not currently showing "no track".
					if (statusText != null && !statusText.equals(getString(com.mivorio.dev614544.app620622.R.string.no_track))) setTrackTitle("");
					break;
						
				case Playing:
					// updateUiFromService restarts the once-a-second progress updater, which stops
					// itself whenever the player is not playing.
					updateUiFromService();
					updatePlayPauseButtons(true);
			        if ((blinkTimer != null) && (timeCurrentView != null)) {
			        	blinkTimer.stop();
			            timeCurrentView.setVisibility(View.VISIBLE);
			        }
					break;
						
				case Paused:
					// Paused shows the play button and starts the blink; the progress updater has
					// already stopped because isPlaying is false.
					updatePlayPauseButtons(false);
					if (blinkTimer != null)
						blinkTimer.start();
					break;

				default:
					break;
				}
				// Rows are redrawn after every state change so each shows the new player state;
				// recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
				// Handle the position change.
				if (seekBar != null) {
					// The seek position serves as both the seek bar progress and the time text.
					// When the seek bar has not been looked up, only the time is updated.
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
				// Handle the specified now playing text.
				String newText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
				// A null or empty text becomes the no_track string. A non-empty text while the
				// player is Stopped becomes "" unless no_track is showing; for example, a late
				// station name arriving after stop with statusText "Station" yields an empty
				// title.
				if (newText != null && newText.length() != 0) {
					// While stopped, only keep showing the "no track" text.
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(com.mivorio.dev614544.app620622.R.string.no_track))) {
						newText = "";
					}
				}
				else newText = getString(com.mivorio.dev614544.app620622.R.string.no_track);
				setTrackTitle(newText);
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
				// Errors replace the title text; a broadcast without a message leaves it
				// unchanged.
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev614544.app620622.R.string.Radio173199_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev614544.app620622.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The static helper decides reachability for the "material" parent.
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object itself, so the activity calls
			// it directly rather than through IPC.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioServiceBound = true;

			// Set up the player UI from the service.
			updateUiFromService();
			
			// If we're paused, be sure to activate the blink timer
			// after binding to the audio service.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
		        if (blinkTimer != null) blinkTimer.start();
			}
			
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// An empty service gets this list without auto-start. If the service already holds
				// the same list, the screen adopts the service's instance, so the adapter and the
				// service share one Playlist object and its current index.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					// Pass the playlist to the audio service.
					audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false); 
				}
				else {
					// Adopt the audio service playlist if it is the same playlist.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false); 
						
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
					}
				}
				// Auto-play a particular track from a playlist, or just auto-play the first track?
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean playerIdle = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
				if (autoPlayTrack >= 0) {
					if (playerIdle) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst) {
					if (playerIdle) playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cache service switches to the shared cache file, then merges this screen's own
			// cache file into it.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.switchFile("audio_cache.dat");
			
			cacheService.loadAndMerge("Radio173199_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A lost cache connection also drops bindHelper, which belongs to that connection.
			bindHelper = null;
		}
	};

	/**
	 * Each tick flips the time view between visible and invisible. The timer is started on Paused
	 * and stopped on every other state and in onStop.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
	        if (timeCurrentView != null) {
	            // Blink the track time
	            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	            blinkVisible = !blinkVisible;
	        }
		}
	});

	/**
	 * Reads the player position each second and reposts itself only while the service reports
	 * playing, so pausing or stopping ends the chain. A position of -1 shows "0:00". The seek bar
	 * posts the repeat when present, the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null)
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}					
				}
		}
	};

	// Builds "Title (Artist, Album, Year)" plus the item's uri where it should be shared, or ""
	// when there is nothing to describe, so callers fall back to the app name.
	private String buildNowPlayingText(AudioItem item) {
    	// Traced: title "Tune", artist "Band", album "Live", no year gives "Tune (Band, Live)"; a
    	// title alone gives "Tune"; a remote item then gets " " plus its uri; no title but a uri
    	// gives just the uri. A non-empty result is wrapped in the listening_to string.
    	String nowPlayingString = "";
		if (item != null) {
			String titleString = item.title;
			if (titleString != null && titleString.length() > 0) {
				// Build a simple string with the item's info.
				String artistString = item.artist;
				String albumString = item.album;
				String yearString = item.year;
				boolean haveArtist = (artistString != null && artistString.length() > 0);
				boolean haveAlbum = (albumString != null && albumString.length() > 0);
				boolean haveYear = (yearString != null && yearString.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					nowPlayingString = titleString + " (";
					if (haveArtist) {
						nowPlayingString += artistString;
						if (haveAlbum) {
							nowPlayingString += ", " + albumString;
							if (haveYear) nowPlayingString += ", " + yearString;
						}
						else if (haveYear) {
							nowPlayingString += ", " + yearString;
						}
					}
					else if (haveAlbum) {
						nowPlayingString += albumString;
						if (haveYear) nowPlayingString += ", " + yearString;
					}
					else {
						nowPlayingString += yearString;
					}
					nowPlayingString += ")";
				}
				else {
					nowPlayingString = titleString;
				}
				if (item.isRemote()) {
					nowPlayingString += (nowPlayingString.length() > 0) ? " " : "";
					nowPlayingString += item.uri;
				}
			}
			else if ((item.uri != null) && (item.uri.length() > 0)) {
				nowPlayingString = item.uri;
			}
		}
		
		return nowPlayingString.length() > 0 ? getString(com.mivorio.dev614544.app620622.R.string.listening_to, nowPlayingString) : "";
	}
	/**
	 * Before API 23 there is no runtime write-settings grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
				? Settings.System.canWrite(Radio173199.this)
				: true;
	}

	/**
	 * Needs external storage write permission before setAsSound runs. If it is missing, the
	 * request is stored and the system asks, first behind an explanation dialog when the platform
	 * says one is due; the answer arrives in onRequestPermissionsResult with code 1, 2 or 3.
	 */
	private void setAsSoundWithPermission(int requestCode, final int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted.
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio173199.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(com.mivorio.dev614544.app620622.R.string.file_save_permission_request),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {
								// OK requests the permission under the stored code; any other
								// button drops the pending request, as does cancelling the dialog.
								switch (which) {
								case android.content.DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Radio173199.this,
											new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
											permissionRequestCode);

									break;
								default:
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									break;
								case android.content.DialogInterface.BUTTON_NEGATIVE:
									permissionRequestCode = -1;
									permissionItemIndex = -1;
									break;
								}
							}
						},
						new android.content.DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(Radio173199.this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			// We have permission to proceed with setting ringtone/notification/alarm.
			switch (requestCode) {
			case 1:
				setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
			}
			// Clear these values in case this permission request was initiated by
			// a call to requestWriteSettingsAndSet()
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Holds the repeat and shuffle modes under a fixed file name. It is separate from
	 * getPreferences(MODE_PRIVATE), which holds the list position in savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
	}
	/**
	 * Asks the manager to read the saved playlist, accepting it only if younger than maxAgeMillis.
	 * 86400000 ms is 24 × 60 × 60 × 1000, one day; callers pass 0 when track info must be current.
	 * A NOT_LOADED reply makes the receiver expand the tracks instead.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent loadIntent = new Intent(
		        "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.action.LOAD",
		        null,
				Radio173199.this,
		        Radio173199_PlaylistManager.class);
        loadIntent.putExtra(
                "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", 
                "Radio173199_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAgeMillis);
        startService(loadIntent);
	}

	@Override
	public void onDelayedAdLoad() {
		// The parent's delayed ad work runs first, then the content ad goes into this layout.
		super.onDelayedAdLoad();
		
    	// Set up an ad view in the content area for the activity
        AdHelper.loadContentAd(
        		Radio173199.this, 
        		(LinearLayout) findViewById(com.mivorio.dev614544.app620622.R.id.contentAdLayout));
	}
	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.mivorio.dev614544.app620622.R.string.Radio173199_activity_title);

		// Replace the music_controls ViewStub with the radio controls.
		ViewStub stub = (ViewStub) findViewById(com.mivorio.dev614544.app620622.R.id.music_controls);
		if (stub != null) {
		    stub.setLayoutResource(com.mivorio.dev614544.app620622.R.layout.radio_controls);
		    // With NO_ID the inflated controls keep the id from their own layout instead of taking
		    // one from the stub.
		    stub.setInflatedId(View.NO_ID);
		    View controls = stub.inflate();
		    if (controls == null) {
		    	stub.setVisibility(View.GONE);
		    }
		}		

		// Buttons are looked up only when not cached, then wired to this activity's onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(com.mivorio.dev614544.app620622.R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.mivorio.dev614544.app620622.R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton= (ImageButton) findViewById(com.mivorio.dev614544.app620622.R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(com.mivorio.dev614544.app620622.R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when only its contents change.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
						
		// The accent color is looked up only once. It is passed along when the app name is the
		// share text fallback.
		if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

		// Restore state from instance state.
		boolean wantTrackInfo;
		if (savedInstanceState != null) {
			// A restored pending lookup (infoItem) counts as wanting track info, which makes the
			// playlist load below skip a saved copy older than zero milliseconds.
			wantTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wantTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Track info was still being fetched.
			if (infoItem != null) wantTrackInfo = true;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else wantTrackInfo = false;

		// Auto-play only on a fresh start that did not come from the notification.
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh start; on recreation autoPlayTrack keeps its
			// field default of -1.
			if (savedInstanceState == null) autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// A recreated activity, or one opened from the notification, never auto-plays the first
		// track; a requested track index is read from the intent only on a fresh start.
		autoPlayFirst = savedInstanceState == null && !fromNotification;
		
		// When the manager is idle, the resource arrays decide the path: expandable tracks go
		// through a timed load and the refresh item, plain ones are built into a playlist right
		// here.
		if (!Radio173199_PlaylistManager.isLoading(Radio173199.this)) {
			// Determine whether any of the tracks need to be expanded.
			// Auto-expanded tracks are paths to online playlist files that must be downloaded
			// and then expanded to ensure a currently valid stream URL.
			playlistExpandable = Playlist.isExpandable(
					this, 
					com.mivorio.dev614544.app620622.R.array.Radio173199_track_types, 
					com.mivorio.dev614544.app620622.R.array.Radio173199_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Load the saved playlist if it is not older than a day.
				loadPlaylistService(!showingTrackInfo && !wantTrackInfo ? 86400000L : 0L);
			}
			else {
				// Builds the list from four parallel resource arrays (files, titles, descriptions,
				// types) with repeat off and the current shuffle mode. The owner class name ties
				// the list to this activity.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	        	builder.path = "Radio173199/radio_playlist_620622_614544_173199";
				Playlist.PlaylistExpander expander = builder
				    .fromResources(
				    	this,
				        com.mivorio.dev614544.app620622.R.array.Radio173199_track_files,
				        com.mivorio.dev614544.app620622.R.array.Radio173199_track_titles,
				        com.mivorio.dev614544.app620622.R.array.Radio173199_track_descriptions,
				        com.mivorio.dev614544.app620622.R.array.Radio173199_track_types);
	            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
	            expander.repeatMode = Playlist.RepeatMode.OFF;
	            expander.ownerClassName = this.getClass().getName();
	            
	            playlist = expander.build();

				refreshPlaylistView();
			}
		}
		else {
			// The manager is busy with this list; a fresh start recomputes the flags, while a
			// recreation already restored them from the bundle. A running expansion restarts the
			// animation, deferred until the menu exists.
			if (savedInstanceState == null) {
				// Playlist manager was loading or saving it, continue loading it.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, 
						com.mivorio.dev614544.app620622.R.array.Radio173199_track_types, 
						com.mivorio.dev614544.app620622.R.array.Radio173199_track_files);
			}
			if (Radio173199_PlaylistManager.isExpanding(Radio173199.this)) startRefreshAnimation();
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.mivorio.dev614544.app620622.R.id.contentAdLayout));
		
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (display != null) {
	    	displayRotation = display.getRotation();
	    }

		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		// The user is back from the system write-settings screen. If the grant is now in place and
		// a request is pending, it continues to the storage permission step; otherwise the request
		// is dropped. Every result code still reaches the parent.
		case ACTIVITY_WRITE_SETTINGS_RESULT:
			if (canWriteSettings()) {
				// Proceed with whatever we were trying to do.
				if (permissionRequestCode != -1 && permissionItemIndex != -1) {
					setAsSoundWithPermission(permissionRequestCode, permissionItemIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		// Codes 1 to 3 are the ones setAsSoundWithPermission requests under; the item index was
		// stored with the request. An empty result array means the request was cancelled.
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		// Cleared after every code, including ones passed to the parent, so a stale index cannot
		// be reused.
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.mivorio.dev614544.app620622.R.menu.radio_list_options_menu, menu);

		// Share is forced into the toolbar as an icon when enabled, and removed otherwise.
		if (showShareOption) {
			MenuItem share = menu.findItem(com.mivorio.dev614544.app620622.R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(com.mivorio.dev614544.app620622.R.drawable.ic_share_black_24dp);
			}
		}
		else menu.removeItem(com.mivorio.dev614544.app620622.R.id.share);

		// If we expect a playlist to need refresh from web, show the refresh menu item.
		if (needRefreshAction) {
			// The refresh item exists only for expandable lists; an animation requested before the
			// menu existed starts now.
			refreshItem = menu.findItem(com.mivorio.dev614544.app620622.R.id.refresh);

			if (startProgressWhenReady) startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(com.mivorio.dev614544.app620622.R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case com.mivorio.dev614544.app620622.R.id.goto_current_track:
			Toast.makeText(this, com.mivorio.dev614544.app620622.R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The list position is saved first, because refreshPlaylistView scrolls back to it once
		// the expanded list arrives.
		case com.mivorio.dev614544.app620622.R.id.refresh:
			savePlaybackState();
			reloadPlaylist();
			getEventPrefix();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case com.mivorio.dev614544.app620622.R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else handled = false;
			break;
		case com.mivorio.dev614544.app620622.R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else handled = false;
			break;
		case com.mivorio.dev614544.app620622.R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else handled = false;
			break;
		case com.mivorio.dev614544.app620622.R.id.share: {
			String nowPlayingString = "";
			// While the service is active, its now-playing text is used unless it is the no_track
			// string, with the stream uri appended for a remote item. Otherwise the list's current
			// item is described, and an empty result falls back to the app name.
			if (audioService != null && audioService.isActive()) {
				String text = audioService.getNowPlayingText();
				if (text != null && text.length() > 0
						&& !text.equals(getString(com.mivorio.dev614544.app620622.R.string.no_track))) {
					nowPlayingString = getString(com.mivorio.dev614544.app620622.R.string.listening_to, text);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (nowPlayingString.length() > 0) nowPlayingString = nowPlayingString + " ";
					nowPlayingString = nowPlayingString + current.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingString = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = nowPlayingString.length() == 0
					? getString(com.mivorio.dev614544.app620622.R.string.listening_to,
							AppInfo.getAppName(this, accentColor))
					: nowPlayingString;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		case com.mivorio.dev614544.app620622.R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = true;
			break;
		case com.mivorio.dev614544.app620622.R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = true;
			break;
		case com.mivorio.dev614544.app620622.R.id.stop:
			// The stop request goes to the service's own class as a started-service action, so it
			// does not depend on the binding.
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		if (!handled) return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its fields.
		// Both OK and cancel clear showingTrackInfo, which stops the scroll position from being
		// saved.
		case DIALOG_ABOUT_TRACK:
			trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev614544.app620622.R.layout.audio_track_info, null);

			return new AlertDialog.Builder(this)
			    .setTitle(com.mivorio.dev614544.app620622.R.string.track_info_dialog_title)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
			    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
			    .create();
		// The progress dialog shown during a lookup. Cancelling it cancels the task, clears the
		// pending item and removes the dialog, so the next lookup builds a new one.
		case DIALOG_ABOUT_TRACK + 1:
		    /* Build the dialog: */
		    ProgressDialog progressDialog = new ProgressDialog(this);
		    progressDialog.setMessage(getString(com.mivorio.dev614544.app620622.R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
		    progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						infoItem = null;
						removeDialog(DIALOG_ABOUT_TRACK + 1);
					}
				}
			});
		    return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream stats, description) shows its heading, divider
		// and text only when its field is non-empty, and is hidden otherwise.
		if (id == DIALOG_ABOUT_TRACK) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(com.mivorio.dev614544.app620622.R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the saved scroll position once laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.scrollview);
						// The scroll is posted because the view has not been laid out yet, and
						// scrolling before layout would not take effect.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == DIALOG_ABOUT_TRACK + 1) {
			// Preparing the progress dialog starts the lookup for infoItem. A live stream uses
			// StreamInfoTask2 unless it matches lastBadHtml, which shows empty info at once. An
			// asset is read through MetadataTask. Anything else is looked up with StreamInfoTask.
			final AudioItem item = infoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isDifferentFromLastBad(item.uri)) {
						infoItem = item;
						StreamInfoTask2 task = new StreamInfoTask2(new TrackInfoTask.Listener() {
							
							@Override
							public void onTrackInfo(TrackInfo2 info) {
								Radio173199.this.showTrackInfo(item, info);
							}
						});
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				infoItem = item;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

					@Override
					public void onTrackInfo(TrackInfo2 info) {
						Radio173199.this.showTrackInfo(item, info);
					}
				};

				if (item.isAsset()) {
					MetadataTask task = new MetadataTask(listener);
					infoTask = task;
					try {
						String filename = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// The playlist folder is prefixed to the asset name, for example folder
						// "music" and uri "a.mp3" give "music/a.mp3".
						if (folder != null && !("".equals(folder))) filename = folder + "/" + filename;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						infoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								
								@Override
								public void run() {
									showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask task = new StreamInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}
			// No item means nothing to look up, so the progress dialog is removed in a posted task
			// that runs after this preparation returns.
			if (handler != null) {
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						removeDialog(DIALOG_ABOUT_TRACK + 1);
					}
				});
			}
		}
	}
	
	/**
	 * Throws for any type other than ringtone, notification or alarm; every caller passes one of
	 * those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String ringtoneTypeName = null;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneTypeName = getString(com.mivorio.dev614544.app620622.R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneTypeName = getString(com.mivorio.dev614544.app620622.R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneTypeName = getString(com.mivorio.dev614544.app620622.R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}
	
	/**
	 * Stores the request, then offers to open the system screen where this package can be granted
	 * write-settings. The result returns to onActivityResult under ACTIVITY_WRITE_SETTINGS_RESULT,
	 * which continues with setAsSoundWithPermission.
	 */
	private void requestWriteSettingsAndSet(final int requestCode, final int itemIndex) {

		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		showConfirmDialog(
				getString(com.mivorio.dev614544.app620622.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
						case DialogInterface.BUTTON_POSITIVE:
						    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						    intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
						    startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS_RESULT);
						    break;
						    
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				});
	}
	
	private void showConfirmDialog(
			String message, 
			android.content.DialogInterface.OnClickListener listener,
			android.content.DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel and tells them apart by the button id it
		// receives.
		new AlertDialog.Builder(Radio173199.this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, listener)
		    .setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
	}

	private void showMessage(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a quick series of messages replaces the text instead of
			// queuing toasts.
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setAsSound(int positionInListView, int ringtoneType) {
		// Stops with a toast, and no service call, for each failed precondition: storage not
		// mounted, no playlist, an index out of range, a live stream, or a ringtone on a device
		// without telephony. Otherwise SetRingtoneService does the work asynchronously and
		// broadcasts RINGTONE_SET or ERROR.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;

			if (playlist != null) {
				if (playlist.isValidIndex(positionInListView)) item = playlist.getItem(positionInListView);
				if (item != null) {
					// A live stream can't be saved as a sound.
					if (item.type.isLiveStream()) {
				    	Toast.makeText(this, getString(com.mivorio.dev614544.app620622.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				    	return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				    	Toast.makeText(this, com.mivorio.dev614544.app620622.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				    	return;
					}
					Intent intent = new Intent(Radio173199.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return; // Async
				}
				else {
			    	Toast.makeText(this, com.mivorio.dev614544.app620622.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    	return;
				}
			}
			else {
		    	Toast.makeText(this, com.mivorio.dev614544.app620622.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		    	return;
			}
		}
		else {
	    	Toast.makeText(this, getString(com.mivorio.dev614544.app620622.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	    	return;
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			// Precedence: this playlist's mode, then the service's, then SEQUENTIAL when neither
			// exists.
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else result = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return result;
	}
	private static String getEventPrefix() {
        boolean radio = true;
        // Yields "radio_event".
        return (radio ? "Radio" : "Audio").toLowerCase() + "_event";
	}
	private void reloadPlaylist() {
		Intent expandIntent = new Intent(
		        "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.action.EXPAND",
		        null,
		        getApplicationContext(), 
		        Radio173199_PlaylistManager.class);

        // The manager starts from this list without resource entries and fills it from the four
        // resource ids below. It saves under the same file name once expansion finishes, then
        // replies with PLAYLIST_EXPANDED or ERROR, and either reply stops the animation started
        // here.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Radio173199.this);

        playlistExpander.path = "Radio173199/radio_playlist_620622_614544_173199";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getPlaylistMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();

        Radio173199_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra(
                "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", 
                com.mivorio.dev614544.app620622.R.array.Radio173199_track_files);
        expandIntent.putExtra(
        		"com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID",
        		com.mivorio.dev614544.app620622.R.array.Radio173199_track_titles);
        expandIntent.putExtra(
        		"com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        		com.mivorio.dev614544.app620622.R.array.Radio173199_track_descriptions);
        expandIntent.putExtra(
        		"com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        		com.mivorio.dev614544.app620622.R.array.Radio173199_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", 
                "Radio173199_playlist.json");
        expandIntent.putExtra(
        		"com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
        		true);
        startService(expandIntent);
        
        startRefreshAnimation();
	}
	private void savePlaylist() {
		Intent saveIntent = new Intent(
		        "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.action.SAVE",
		        null,
		        Radio173199.this, 
		        Radio173199_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", 
                "Radio173199_playlist.json");
        // The manager takes the list from its static current playlist, so it must be set before
        // the save request is started.
        Radio173199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
	}
	private void setTrackTitle(String text) {
		// The text is kept in statusText as well, so it survives recreation; the view is looked up
		// lazily because onStop drops it.
		statusText = text;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(com.mivorio.dev614544.app620622.R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}
	private void setTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(com.mivorio.dev614544.app620622.R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}
	private void refreshPlaylistView() {
		
		if (recyclerView == null) return;
		
		// The adapter is created once; later lists only replace its playlist, so the same adapter
		// keeps serving the view.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new AudioListAdapter(Radio173199.this, this, this, playlist, com.mivorio.dev614544.app620622.R.layout.audio_list_row_radio173199));
		}
		else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Scroll to saved list index.
		// This preference is set in onPause().
		SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
		if (sharedPrefs != null) {
			int listIndex = sharedPrefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}

		// Auto-play the requested track or the first one when the player is idle.
		if (playlist != null && audioService != null) {
			// Without a bound service nothing is consumed, and onServiceConnected handles the
			// request later. A requested track clears both requests, since it reaches the shared
			// reset below; auto-play-first is cleared whether or not it played; with no request
			// the method ends.
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayFirst) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			}
			else return;
			
			autoPlayFirst = false;
		}
	}
	private void playTrack(int trackIndex) {
		// The list index is set first so the adapter and the service agree on the current track.
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		
		AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
		AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);
		if (item != null)
			if (audioService != null) {
				audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);                 	
				
				// Start playing.
                Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio173199.this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
                startService(startIntent);
				// Dropping the cached title view makes updateUiFromService write the new
				// now-playing text, since it sets the title only when the view is not cached.
				trackTitleView = null;
				if (audioServiceBound) updateUiFromService();
				else {
					audioServiceStarted = true;
					// Not bound yet: the play intent doubles as the bind intent, and
					// onServiceConnected refreshes the UI when the connection arrives.
					bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
				}
			}
	}
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		
		// The lookup is over. The dialog work is posted to the main thread, since lookup callbacks
		// can arrive from task code.
		infoTask = null;
		infoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					removeDialog(DIALOG_ABOUT_TRACK + 1);
					String shoutcastText = "";
					// Only real info (not null, not the shared empty instance) adds the song title
					// after two line breaks, plus a block of stream status, listener counts, peak,
					// maximum and bitrate. Otherwise the title is the item's own.
					if (info != null && info != TrackInfo2.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackTitle = (info.getSongTitle().length() > 0) ? (item.title + lineSeparator + lineSeparator + info.getSongTitle()) : item.title;
						shoutcastText = "";
						shoutcastText += getString(info.streamStatus != 0 ? com.mivorio.dev614544.app620622.R.string.metadata_status_online : com.mivorio.dev614544.app620622.R.string.metadata_status_offline);
						shoutcastText += lineSeparator + getString(
								com.mivorio.dev614544.app620622.R.string.metadata_current_listeners, 
								info.currentListeners, 
								info.uniqueListeners);
						shoutcastText += lineSeparator + getString(
								com.mivorio.dev614544.app620622.R.string.metadata_peak_listeners,
								info.peakListeners);
						shoutcastText += lineSeparator + getString(
								com.mivorio.dev614544.app620622.R.string.metadata_max_listeners,
								info.maxListeners);
						shoutcastText += lineSeparator + getString(
								com.mivorio.dev614544.app620622.R.string.metadata_bitrate,
								info.bitrate);
					}
					else {
						trackTitle = item.title;
					}

					trackShoutcast = shoutcastText;
					// Artist, album and year are cleared so their sections are hidden; the
					// description always comes from the playlist item.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_ABOUT_TRACK);

					// Remembering the uri of a failed lookup makes the next request for that live
					// stream skip the network.
					if (info == null || info == TrackInfo2.empty()) lastBadHtml = item.uri;
				}
			});
		}
	}
	/** The lookup is over: no task or item is pending any more. */
	void clearTrackInfo() {
		infoTask = null;
		infoItem = null;
	}

	/** The info dialog opens scrolled to its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/** Drops the info dialog, so the next showDialog() builds its views from the fields. */
	void refreshTrackInfoViews() {
		removeDialog(DIALOG_ABOUT_TRACK);
	}

	private boolean isDifferentFromLastBad(String uri) {
		// A null uri counts as the same as the last failure, so no lookup starts for it.
		return (uri == null || uri.equals(lastBadHtml)) ? false : true;
	}

	// Carries the service's current track and state over to a newly loaded playlist.
	private void syncWithServicePlaylist(Playlist newList) {
		if (audioService != null && newList != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.prepare();
				// Callers assign the field before calling, so playlist and newList are the same
				// object here. When the service's list differs in content but is the same
				// playlist, the current track carries over: the service's index if its item still
				// matches, else the current item found by identity, then by uri.
				if (!currentList.isEqualTo(playlist)) {
					if (!currentList.isSamePlaylist(newList)) return;
					int currentTrackIndex = currentList.getCurrentIndex();
					if (currentTrackIndex == -1 || !AudioItem.areSame(currentList.getItem(currentTrackIndex), audioService.getCurrentItem())) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							currentTrackIndex = newList.indexOf(track);
							if (currentTrackIndex == -1) currentTrackIndex = newList.indexOfUri(track.uri);
						}
						else currentTrackIndex = -1;
					}
					if (newList.isValidIndex(currentTrackIndex)) {
						newList.setCurrentIndex(currentTrackIndex);
					}
				}
				// The player state is copied whenever the service holds a list, and the new list
				// is handed to the service even when it held none.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	private boolean cachedFileExists(String path) {
		// False when the cache service is unbound or the path is empty; otherwise the cache
		// service maps the path to a file, whose existence decides.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
	}

	private void updateUiFromService() {

		// Ignored unless the service plays this list. An inactive service only resets the time,
		// and the buttons follow isPlaying either way.
		if (audioService != null)
			if (isPlayingThisPlaylist()) {
				if (audioService.isActive()) {
					if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Restart position update if it is resuming from stopped state.
						if (timeCurrentView != null) {
							// Removing first keeps a single progress chain running, however many
							// times this is called.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				}
				else setTimeText("0:00");
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
	}
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Playing counts only for this playlist, so another list's playback shows the play button
		// here; one of play and pause is visible, the other gone.
		isPlaying = isPlaying && isPlayingThisPlaylist() ? true : false;
    		if (playButton == null) playButton = (ImageButton) findViewById(com.mivorio.dev614544.app620622.R.id.play);
    		if (playButton != null) {
        		if (isPlaying) {
        			playButton.setVisibility(View.GONE);
        		} else {
        			playButton.setVisibility(View.VISIBLE);
        		}
    		}
    		if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.mivorio.dev614544.app620622.R.id.pause);
    		if (pauseButton != null) {
            	if (isPlaying) {
        			pauseButton.setVisibility(View.VISIBLE);
            	} else {
        			pauseButton.setVisibility(View.GONE);
            	}
    		}
	}

	private void startRefreshAnimation() {
		// With the menu item present the action view expands now; otherwise the request waits for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			// Also clears any deferred request, so a menu created later does not start a stale
			// animation.
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void applyToolbarColors(int tint) {

		// -1 takes the text color from the toolbar theme's control color; if no toolbar theme is
		// set, the existing text color stays. The accent color is derived from the text color by
		// the same theme.
		if (tint == -1) {

			// Set the toolbar text so it is visible against the
			// swatch or toolbar color selected.
			int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev614544.app620622.R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				tint = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.toolbarTextColor = tint;
			}
		}
		else {
			this.toolbarTextColor = tint;
		}
		
		toolbarAccentColor = toolbarTextColor;
		int toolbarTheme = ThemeUtils.getThemeResId(this, com.mivorio.dev614544.app620622.R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarTextColor);
		}
		
		// Icons are tinted with SRC_IN, which replaces their color while keeping their shape; the
		// title and time texts get the same color.
		ImageView play = (ImageView) findViewById(com.mivorio.dev614544.app620622.R.id.play);
		if (play != null)
			play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(com.mivorio.dev614544.app620622.R.id.pause);
		if (pause != null)
			pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(com.mivorio.dev614544.app620622.R.id.track_title);
		if (title != null)
			title.setTextColor(toolbarTextColor);

		TextView time = (TextView) findViewById(com.mivorio.dev614544.app620622.R.id.time_current);
		if (time != null)
			time.setTextColor(toolbarTextColor);
		ImageView stop = (ImageView) findViewById(com.mivorio.dev614544.app620622.R.id.stop);
		if (stop != null)
			stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == com.mivorio.dev614544.app620622.R.id.play) { 
				// Play hands this list to the service and starts it at the list's current index,
				// or 0 without a list, as a started-service action.
				if (audioService != null) {
						audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
						Intent startIntent = new Intent(audioService.getPlayAction(), null, Radio173199.this, audioService.getClass());
						int itemIndex = playlist != null ? playlist.getCurrentIndex() : 0;
						startIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", itemIndex);
						startIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
						startService(startIntent);
						getEventPrefix();
						getActivityTitleForAnalytics();
				}
			} else
				if (id == com.mivorio.dev614544.app620622.R.id.pause) {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio173199.this, audioService.getClass());
						startService(pauseIntent);
					}
				} else if (id == com.mivorio.dev614544.app620622.R.id.stop) {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio173199.this, audioService.getClass());
						startService(stopIntent);
					}
				} else if (id == com.mivorio.dev614544.app620622.R.id.prev) {
					// When the service plays this list it moves between tracks itself; otherwise
					// only the list's own index moves and the rows redraw.
					if (isPlayingThisPlaylist()) {
						Intent previousIntent = new Intent(audioService.getPreviousAction(), null, Radio173199.this, audioService.getClass());
						startService(previousIntent);
					} else {
						if (playlist != null) {
							playlist.previous(); // Moves the playlist index backward
							
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
						else Toast.makeText(this, com.mivorio.dev614544.app620622.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (id == com.mivorio.dev614544.app620622.R.id.next) {
					if (isPlayingThisPlaylist()) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio173199.this, audioService.getClass());
						startService(nextIntent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceMode.MANUAL); // Moves the playlist index forward
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
						else Toast.makeText(this, com.mivorio.dev614544.app620622.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} else if (id == com.mivorio.dev614544.app620622.R.id.indicator_shuffle) {
					// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast describing
					// the new mode.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev614544.app620622.R.string.audio_shuffle_is_on));
					}
					else {
						setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev614544.app620622.R.string.audio_shuffle_is_off));
					}
				} else if (id == com.mivorio.dev614544.app620622.R.id.indicator_repeat){
					// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing list counts as
					// OFF.
					Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev614544.app620622.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev614544.app620622.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev614544.app620622.R.string.repeat_is_off));
						break;
					default:
						break;
					}
				}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as a row no longer bound to data, are ignored.
		if (position < 0) return;

		playTrack(position);
		
		getEventPrefix();
		getActivityTitleForAnalytics();
	}
	/**
	 * Context menu selection handler.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu group id selects the action and the item id carries the playlist index: 6 info,
		// 1–3 set as sound, 4 share, 11–19 cache and playback actions. The handled groups return
		// true even when they do nothing, so the selection stops here.
		int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);

		AudioItem audioItem = null;
		int contextType = item.getGroupId();
		switch (contextType) {
		case 6:
			// Show the track info once it has been fetched.
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				// Setting infoItem before showDialog matters: onPrepareDialog of the progress
				// dialog reads it to start the lookup.
				if (audioItem != null) {
					infoItem = audioItem;
					showDialog(DIALOG_ABOUT_TRACK + 1);
				}
			}
			return true;
		case 1:
			// Set selected item as ringtone.
			if (ringtoneAllowed) {
				// Write-settings is checked first, then storage permission inside
				// setAsSoundWithPermission; either step can pause the request in a dialog.
				if (canWriteSettings()) {
					setAsSoundWithPermission(1, itemId);
					return true;
				}
				requestWriteSettingsAndSet(1, itemId);
				return true;
			}
			return true;
		case 2:
			// Set selected item as notification sound.
			if (notificationAllowed) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(2, itemId);
					return true;
				}
				requestWriteSettingsAndSet(2, itemId);
				return true;
			}
			return true;
		case 3:
			// Set selected item as alarm.
			if (alarmAllowed) {
				if (canWriteSettings()) {
					setAsSoundWithPermission(3, itemId);
					return true;
				}
				requestWriteSettingsAndSet(3, itemId);
				return true;
			}
			return true;
		case 4:
			// Share selected item.
			if (shareAllowed) { 
				Intent intent = null;
				
				if (playlist != null) {
					AudioItem playItem = playlist.getItem(itemId);
					if (playItem != null) {
						// An item that yields no text is shared as the app name wrapped in
						// listening_to.
						String nowPlayingString = buildNowPlayingText(playItem);
						if (nowPlayingString.length() == 0) {
							nowPlayingString = getString(
									com.mivorio.dev614544.app620622.R.string.listening_to,
									AppInfo.getAppName(Radio173199.this, accentColor));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingString);
					}
					else {
						Toast.makeText(this, com.mivorio.dev614544.app620622.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, com.mivorio.dev614544.app620622.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (intent != null) {
					startActivity(intent);
					return true;
				}
			}
			return true;
		case 11:
			// Download the selected item and play it once it is downloaded.
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Distinct request codes from IdGenerator keep each PendingIntent separate,
					// since PendingIntents with the same code and equal intents are reused by the
					// platform. The play intent carries the index, playlist id, manager prefix,
					// title and a pending load intent, so it can run after the download finishes.
					int requestCode = IdGenerator.next();
					Playlist listForService = playlist;
					String title = audioItem.title;
	        		Intent playIntent = new Intent(
	        		        "com.mivorio.dev614544.app620622.audio.action.PLAY",
	        		        null,
	        		        Radio173199.this, 
	        		        AudioService.class);
	        		playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", itemId);
	        		playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
					if (listForService != null) {
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", listForService.id);
					}
					playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173199_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
					}

					Intent loadIntent = Radio173199_PlaylistManager.createLoadIntent(
		                    this,
		                    "Radio173199_playlist.json");
					playIntent.putExtra(
							"com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	        		PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
	        		
					if (playPending != null) {
						// Start the download, passing along the play intent so it can be executed later.
						if (cacheService != null) cacheService.startDownload(audioItem.uri, false, true, playPending);
			    		else {
			        		Intent intent = new Intent(
			        		        "com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
			        		        null,
			        		        getApplicationContext(), 
			        		        AudioCacheService.class);
			    			intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
			    			intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPending);
							startService(intent);
			    		}
					}
					else {
						Toast.makeText(this, com.mivorio.dev614544.app620622.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getEventPrefix();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			return true;
		case 12:
			// Download the selected item without playing it.
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	    			// Download without playing, again through the bound service when available,
	    			// otherwise as a started-service action.
	    			if (cacheService != null) {
						cacheService.downloadFile(audioItem.uri);
						return true;
	    			}
	        		Intent intent = new Intent(
	        		        "com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
	        		        null,
	        		        getApplicationContext(), 
	        		        AudioCacheService.class);
	    			intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
	    			intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			return true;
		case 13:
			// Cancelling needs the bound cache service; without it the selection is consumed and
			// nothing happens.
			if ((playlist != null) && cacheService != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
					return true;
				}
			}
			return true;
		case 14:
		case 15:
			playTrack(itemId);
			getEventPrefix();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause current track.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);                     
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio173199.this, audioService.getClass());
				startService(pauseIntent);
				return true;
			}
			return true;
		case 17:
			// Stop current track.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setAutoStart(false);                     
				Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio173199.this, audioService.getClass());
				startService(stopIntent);
				return true;
			}
			return true;
		case 18:
			// Reset the cached progress of the item, restarting it if it is the current track.
			if (audioService != null && playlist != null) {
				boolean done = false;
				// For the current track the player position is reset and the cached progress set
				// to 0; for any other row only the cached progress is reset, which needs the cache
				// service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);                     					
					audioService.resetPosition();
					if (cacheService != null) cacheService.setProgress(playlist.getUri(itemId), 0);
					done = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(itemId), 0);
					done = true;
				}
				if (done) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			return true;
		case 19:
			// Delete the downloaded file of the selected item.
			if (playlist != null) {
				audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
	    			if (cacheService != null) {
						cacheService.deleteCachedFile(audioItem.uri);
						return true;
	    			}
	        		Intent intent = new Intent(
	        		        "com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
	        		        null,
	        		        getApplicationContext(), 
	        		        AudioCacheService.class);
	    			intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
					startService(intent);
					return true;
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	/**
	 * Call to build a context menu for the item being touch held.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		// Only info (6), set-as-sound (1–3) and share (4) entries are added here, each behind its
		// flag; the ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem playItem = playlist.getItem(itemIndex);
			if (playItem != null) {
				menu.setHeaderTitle(playItem.title);
				menu.add(6, itemIndex, 0, com.mivorio.dev614544.app620622.R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(com.mivorio.dev614544.app620622.R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, itemIndex, 0, com.mivorio.dev614544.app620622.R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemIndex, 0, com.mivorio.dev614544.app620622.R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemIndex, 0, com.mivorio.dev614544.app620622.R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemIndex, 0, com.mivorio.dev614544.app620622.R.string.audio_context_menu_share);
			}
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		// The mode reaches the service, this list and the preferences; commit writes
		// synchronously, so the value is stored before the toast.
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showMessage(message);
	}

	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		// Both the activity's list and the service's list are updated, since they may be different
		// objects.
		if (playlist != null) playlist.shuffleMode = shuffleMode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) showMessage(message);
	}
	
	private boolean hasTelephony() {
 	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // A missing telephony manager is treated as having telephony.
	    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	protected void onDestroy() {
		
		// A lookup still running is cancelled so its callback does not post dialogs for a
		// destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		infoItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the activity hands over state for a configuration change; onPause clears it
		// again.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
    @Override
    protected void onPause() {
    	super.onPause();
    	// List position, player state and current index are saved whenever the activity leaves the
    	// foreground.
    	savePlaybackState();
    	configRetained = false;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
     
    	// infoItem is saved only while a lookup is pending, which lets onCreate restart it.
    	if (infoItem != null) savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
    	
    	savedInstanceState.putString("LastBad7Html", lastBadHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll position is read from the live view only while the dialog shows; otherwise no
    	// key is written and onCreate restores 0.
    	if (showingTrackInfo && trackInfoView != null) {
    		// Save the scroll y position.
        	View scrollView = trackInfoView.findViewById(com.mivorio.dev614544.app620622.R.id.scrollview);
        	if (scrollView != null) {
        		trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
    	}
    	savedInstanceState.putString("TrackInfoTitle", trackTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackArtist);
    	savedInstanceState.putString("TrackInfoYear", trackYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    	savedInstanceState.putString("StatusText", statusText);
    }

    private void savePlaybackState() {
    	if (layoutManager != null) {
    		// The first fully visible row is saved, or 0 when no row is fully visible, and
    		// refreshPlaylistView scrolls back to it.
    		int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (visibleIndex == RecyclerView.NO_POSITION) {
        		visibleIndex = 0;
        	}
    		SharedPreferences pref = getPreferences(MODE_PRIVATE);
    		if (pref != null) {
    			SharedPreferences.Editor editor = pref.edit();
	    		if (editor != null) {
	        		editor.putInt("listIndex", visibleIndex);
	        		if (playlist != null) {
	            		// The player state is stored by enum name and the current index as is, -1
	            		// included.
	            		editor.putString("playerState", playlist.playerState.name());
	            		editor.putInt("currentTrack", playlist.getCurrentIndex());
	        		}
	        		editor.commit();
	    		}
    		}
    	}    	
    }

    @Override
    protected void onRestart() {
    	super.onRestart();
    	
		// For expandable lists the manager's last status decides: EXPANDED expands again, SAVED
		// reloads a copy up to one day old, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio173199_PlaylistManager.readStatus(Radio173199.this);
			if (status == PlaylistStatus.EXPANDED) reloadPlaylist();
			else if (status == PlaylistStatus.SAVED) loadPlaylistService(86400000L);
		}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();

		playerType = PodcastPreferences.getPlayerType((Radio173199.this));
		// Binds once; audioServiceStarted blocks a second bind while the first connection is
		// pending. Binding with BIND_AUTO_CREATE creates the service if needed.
		if (!audioServiceBound) {
			if (!audioServiceStarted) {
				audioServiceStarted = true;
		        Intent startIntent = new Intent(
		                "com.mivorio.dev614544.app620622.audio.action.START",
		                null,
		                Radio173199.this, 
		                AudioService.class);
		        startIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
		
		// Each receiver is registered only when its field is null; onStop nulls the fields, so
		// every start registers them again exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
		}
		
		// The service may already be bound from earlier, so the UI is refreshed now instead of
		// waiting for broadcasts.
		updateUiFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

		// Save the playlist because it may be the content currently playing.
		if (playlistExpandable && !Radio173199_PlaylistManager.isSaving(Radio173199.this)) savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
	    // The binding is released whenever one was made or requested.
	    if (audioServiceBound || audioServiceStarted) {
	        unbindService(audioConnection); // Will not call Service.onDestroy()
	        audioServiceBound = false;
	        audioServiceStarted = false;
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
		// The time is left visible and the progress chain is cancelled so nothing runs while
		// stopped.
		if (blinkTimer != null) blinkTimer.stop();
		if (timeCurrentView != null) {
			timeCurrentView.setVisibility(View.VISIBLE);
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		
		// Cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
    }
    
	@Override
    protected void setContentView() {
        setContentView(com.mivorio.dev614544.app620622.R.layout.audio_main);
    }
	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {

		// -1 means no swatch color; the controls background changes only for a real color, while
		// the text colors are applied in both cases.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev614544.app620622.R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(titleTextColor);		
	}

	/**
	 * Background pass that reconciles each item's cache record with the file on storage and the
	 * player state. owner must be set before execute; its fields are read from the worker thread.
	 * The Boolean result says whether a row changed, and onPostExecute redraws the list only then,
	 * and only if not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Radio173199 owner;
		
		@Override
		protected final Object doInBackground(Object... params) {
			
			// Reconcile the cache state of each playlist item with its file and the player state.
			boolean changed = false;
			if (owner.playlist != null && owner.cacheService != null) {

				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean mayDownload = NetworkState.isDownloadAllowed();
				
				if (owner.audioService != null) {
					boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// For another playlist AudioItem.empty() stands in for the current track, so
					// no item matches it.
					AudioItem currentTrack = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							
							boolean isCurrentTrack = item.matches(currentTrack);
							if (owner.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								// A record marked cached whose file is gone, or whose storage is
								// unavailable, loses the cached mark. A DOWNLOADED record gains it
								// when the file exists, or is reset to NONE when it does not.
								if (cacheItem.cached) {
									if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
										// We don't have the file so we can't claim it is cached.
										owner.cacheService.setCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setCached(uri, true);
									}
									else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								// A queued item starts downloading when downloads are allowed; an
								// item still marked PLAYING or STREAMING that is no longer the
								// current track becomes STOPPED.
								if (mayDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) owner.cacheService.downloadFile(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentTrack)) {
									owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							
							// The current track is marked STREAMING, PLAYING or PAUSED from the
							// service; a current track that is neither playing nor paused is
							// skipped and does not count as a change.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									else owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else {
									if (!owner.audioService.isPaused()) continue;
									owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}				
				}
				else {
					// Same checks, without the audio service state.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							
							if (owner.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = owner.cacheService.getItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) continue;
									owner.cacheService.setCached(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
									if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setCached(uri, true);
									}
									else {
										owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or an unchanged cache leaves the rows as they are.
			if (!isCancelled() && changed && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
		
	}
}
