/*
 * Shows this screen's audio playlist in a RecyclerView and drives playback through a bound
 * AudioService. Playlist loading, expanding and saving go to Radio173194_PlaylistManager, and
 * downloads go to an AudioCacheService when one is connected. Commands go out as Intents passed to
 * startService. Results come back as local broadcasts to the inner receivers, which update the
 * title, time text, seek bar and play/pause buttons only while the service holds this activity's
 * playlist. onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so service and broadcast callbacks depend on that window. Row context menus
 * set ringtones through a chain of permission steps, and a track info dialog is filled by
 * background lookups whose callbacks write the shared trackInfo fields before showing dialog 2.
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
import android.support.design.widget.Snackbar;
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

/** Audio activity main presenter
 *
 */
public class Radio173194 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * -1 means the accent color has not been read yet; onCreate fetches it from AppInfo only while
     * it is still -1, and the share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * pendingRequestType and pendingRequestTrack carry a ringtone request (1 ringtone, 2
     * notification, 3 alarm) and its row index across the permission dialogs and the system
     * settings screen. -1 in both means nothing is pending, and each path that finishes or
     * abandons a request sets both back to -1.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created once by showToast and then reused, so a new message replaces the text of the toast
     * already on screen instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * toolbarColor and toolbarTextColor keep these initial values only until applyToolbarColor
     * runs at the end of onCreate. toolbarColor tints the controls, and toolbarTextColor colors
     * snackbar text.
     */
    private int toolbarColor = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Set only when onToolbarSwatchReady receives a swatch color other than -1.
     */
    private int swatchColor;

    /**
     * Set when the service connection reports in and cleared in onDestroy. Until the first
     * connection it is null, which is why nearly every use checks it first.
     */
    private AudioService audioService = null;
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    private ImageButton stopButton = null;
    /**
     * serviceBound turns true once onServiceConnected runs. serviceBindRequested turns true as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still pending. onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Obtained in onCreate and used to register the receivers in onStart and unregister them in
     * onStop.
     */
    private LocalBroadcastManager localBroadcaster = null;

    /**
     * Gates for the context menu entries and for their handlers in onContextItemSelected. As
     * initialized, only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    private static boolean enabled = true;
    /**
     * Static, so all instances share it; isParentReachable asks it whether the parent named
     * "material" can be reached.
     */
    private static MivorioActivity.ActivityHelper activityChecker = new MivorioActivity.ActivityHelper();

    /**
     * Created while the activity is being constructed, so it posts to the main thread. Lookup
     * callbacks use it to run dialog, toast and snackbar work there.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped on every blinkTimer tick, so successive ticks alternate the time text between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and the stop handling
     * compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText = null;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * autoPlayTrack holds the AutoPlayTrack extra from a fresh launch (-1 for none).
     * autoPlayPending is true for a fresh launch that did not come from the notification.
     * Whichever of refreshList or onServiceConnected first finds both a playlist and a service
     * uses them and then clears them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending = false;

    /**
     * Set by cacheConnection. While null, cache actions fall back to starting AudioCacheService
     * with Intents.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask = null;
    /**
     * Each receiver is non-null only while it is registered, from onStart to onStop; the null
     * checks in onStart rely on this to register each receiver once.
     */
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    /**
     * The list the adapter shows. It is replaced by the playlist the manager loads or expands, or
     * by the service's own copy when both describe the same playlist.
     */
    private Playlist playlist = null;
    /**
     * Chooses between building the list from resources and going through the manager's file in
     * onCreate. It also controls whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance = false;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask2 pendingLoader = null;
    protected RecyclerView recyclerView = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * refreshItem is the refresh menu item, or null while the menu does not exist or has no
     * refresh item. refreshSpinning records a progress request made while refreshItem was null,
     * and onCreateOptionsMenu applies it. needRefresh decides whether the menu keeps its refresh
     * item.
     */
    private MenuItem refreshItem = null;
    private boolean refreshSpinning = false;
    private boolean needRefresh = false;

    // Track info related stuff
    private View trackInfoView = null;
    /**
     * showingTrackInfo is true while dialog 2 is showing, and the trackInfo fields below are what
     * onPrepareDialog writes into it. pendingTrack is the row whose information dialog 3 is
     * fetching. All are saved and restored across recreation, except the task.
     */
    boolean showingTrackInfo = false;
    int trackInfoScrollY = 0;
    String trackInfoTitle = null;
    String trackInfoAlbum = null;
    String trackInfoArtist = null;
    String trackInfoYear = null;
    String trackInfoShoutcast = null;
    String trackInfoDescription = null;
    AudioItem pendingTrack = null;
    /**
     * The running lookup. onDestroy and the progress dialog's cancel handler cancel it.
     */
    TrackInfoTask trackInfoTask = null;
    /**
     * Volatile because lookup callbacks write it. isNewUrl compares a stream URL against it so a
     * URL that just failed is not queried again.
     */
    volatile String lastBadUrl = null;

    // views and stuff
    private SeekBar seekBar = null;
    /**
     * seekBar, timeCurrentView and trackTitleView are looked up lazily and cached. onStop clears
     * seekBar and trackTitleView, so they are found again when they are next used.
     */
    private android.widget.TextView timeCurrentView = null;
    private android.widget.TextView trackTitleView = null;
    /**
     * Each tick toggles the time text. The Paused state starts the timer, and the other states
     * stop it and force the text visible, so the time blinks only while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position as time text, using "0:00" when getPosition returns -1 for no
     * position. The runnable posts itself again after 1000 ms only while the service reports
     * playing, so the loop ends by itself after pause or stop. It posts on the seek bar when there
     * is one, otherwise on the time view, and onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles playback broadcasts from AudioService. The state, position, title and error actions
     * each update one part of the controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's playlist,
            // so broadcasts about another list never change these controls.
            if (!isPlayingThisPlaylist()) {
                // Only broadcasts about this playlist are handled
                return;
            }

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf requires the extra to be an exact PlaybackState name; an unknown name
                // throws IllegalArgumentException.
                String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                AudioService.PlaybackState playbackState =
                        AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // A new track is loading: show its title, show the pause button, stop any
                    // blink and reset the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(TextView.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before it is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(TextView.VISIBLE);
                        }
                        // The title is blanked only when it is not already the no_track text, so a
                        // "no track" message stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the one-second progress loop for the playing
                        // track.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(TextView.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, so the list shows the new state of the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing, which shows as
                    // "0:00".
                    int pos = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // A stopped service clears the text unless it already shows "no track"
                    if (audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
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
     * Handles the manager's results. Loaded and expanded playlists replace this.playlist, are
     * synced with the service and redrawn, and an expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is checked before playlist is replaced. The service counts as available
                // only when it has no playlist or the same one, so a service busy with another
                // list is not handed this one here.
                boolean audioServiceActive = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        audioServiceActive = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the current shuffle mode carries over to
                // the loaded copy, while repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderOrDefault();
                // The manager hands the playlist back through a static slot rather than the
                // broadcast; a null slot leaves the screen unchanged.
                Playlist loadedPlaylist = Radio173194_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copies the service's current index and state onto the new copy before the
                    // list is redrawn, so the highlighted row stays right.
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // Writes the copy just loaded back through the manager's save path.
                    savePlaylist();
                    if (audioServiceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Resumes the blink if the service is paused on this playlist.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file came back, so the playlist is built again by expanding it.
                expandPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is started here, because
                // expandPlaylist already asked the manager to save after expanding.
                boolean audioServiceActive = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        audioServiceActive = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderOrDefault();
                Playlist loadedPlaylist = Radio173194_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    if (audioServiceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress stops whether or not a playlist came back.
                hideRefreshItem();
            } else if ("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf requires an exact PlaylistStatus name. Only ERROR_EXPANDING stops the
                // refresh progress.
                String statusName = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Gets the AudioService from the binder. It then settles which playlist the service and the
     * adapter share, and runs any autoplay request that was waiting for the connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The checks below allow for this reference being null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Bring the controls up to date with whatever the service is already doing.
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // The service gets this playlist only if it has none or an empty one. If it holds the
            // same playlist, the activity and the adapter take the service's copy, so both work on
            // one object.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Don't overwrite a playlist that is already in the AudioService
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Autostart is switched off whenever the activity hands over or adopts a
                    // playlist here.
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Take the service's copy of the same playlist and hand it to the adapter
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Idle means stopped, or paused on a different playlist. For example, a service
                // paused on this playlist counts as busy, so autoplay does not replace the paused
                // track.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean idle = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                // An explicit AutoPlayTrack index wins over the plain pending flag. Both are
                // cleared after one attempt, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connects the cache service, switches it to "audio_cache.dat" and then merges
     * "Radio173194_cache.dat" into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio173194_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Any pending loader is dropped along with the cache connection.
            pendingLoader = null;
        }
    };

    /**
     * Creates the adapter on the first call and afterwards gives the existing adapter the current
     * playlist. It then scrolls back to the listIndex row saved by savePlaylistAndPlaybackPosition
     * and handles a waiting autoplay request. It does nothing without the recycler view.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio173194));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved index defaults to row 0 when nothing has been stored yet.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Start a requested autoplay only if the service is idle, or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // This one was set by an Intent.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // This one is set in onCreate() when there is no saved state and the
                // activity was not opened from the notification.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request there is nothing to clear, so the method returns here.
                return;
            }
            // Reached after either autoplay branch, so autoPlayPending is cleared even when the
            // Intent's track was used.
            autoPlayPending = false;
        }
    }

    /**
     * The activity's playlist order, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrderOrDefault() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as listIndex, together with the playlist's player state
     * name and current index, in this activity's private preferences. NO_POSITION, which is
     * returned when no row is fully visible, is stored as 0. Nothing is written without a layout
     * manager. commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void savePlaylistAndPlaybackPosition() {
        if (layoutManager != null) {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION) {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPos);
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
     * Syncs the title, time text, progress loop and play/pause buttons with the service, but only
     * while the service holds this playlist, so another list's state never shows here.
     */
    private void refreshPlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.isActive()) {
            // Update the progress display
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                setTimeText(TimeFormatter.format(pos));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying() && timeCurrentView != null) {
                // Removing before posting keeps a single one-second loop running even if this
                // method is called repeatedly.
                timeCurrentView.removeCallbacks(progressRunnable);
                timeCurrentView.postDelayed(progressRunnable, 1000L);
            }
        } else {
            setTimeText("0:00");
        }
        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * Shows either the play button or the pause button, never both. The playing flag is forced to
     * false when the service is not on this playlist, so other lists always leave the play button
     * visible.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * True only when the service is bound, this activity has a playlist and the service's playlist
     * is the same one according to isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From API 23 writing system settings needs an explicit grant that Settings.System.canWrite
     * reports; older versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. Without a
     * TelephonyManager the device is assumed to have telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * A cache file name is resolved to a path through the cache service. The result is false when
     * the cache service is missing or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Carries the current track and state of the service's copy over to the given playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service's copy equals the activity's playlist, no index search is done and only
        // the state is copied. When the service holds a different playlist, the method returns
        // without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at it is the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // copy, first as an item and then by URI. For example, if the playing item
                    // moved from index 3 to 5, indexOf finds 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new copy, leaves its current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Replaces the service's playlist with the synced copy.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Records the request, then checks the storage permission. If the permission is missing, it
     * asks (after an explanation dialog when Android suggests one) and returns;
     * onRequestPermissionsResult then finishes the request, using the type as the request code and
     * pendingRequestTrack for the row. If the permission is granted, the ringtone is set right
     * away and the pending fields are cleared.
     */
    private void handleStoragePermission(int ringtoneType, final int trackIndex) {
        this.pendingRequestType = ringtoneType;
        this.pendingRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, 1 to 3, which is
                                        // the code onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Radio173194.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // The callback method gets the result of the request.
            }
            return;
        }
        // Maps the request type to a RingtoneManager type: 1 to ringtone, 2 to notification and 3
        // to alarm. Any other value does nothing.
        switch (ringtoneType) {
            case 1:
                // Already granted, go for it
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Runs the checks in order: storage mounted, playlist present, valid item, not a live stream,
     * and telephony available for a ringtone. The first failing check shows a toast and stops. The
     * work itself is left to SetRingtoneService, which receives the item, the playlist folder and
     * the type.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Only the ringtone type needs a phone; notification and alarm sounds are allowed without
        // telephony.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Finds the time view on first use; the text is dropped when the layout has no such view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor to the index even when no track is started. It starts playback
     * only when the adapter has an item at that index and the service is bound, handing the
     * service this playlist with autostart off. If the connection has not reported in yet, the
     * same Intent is used to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrack(int index) {
        // Set requested track "on deck" and let AudioAdapter check whether the playlist
        // actually has such a track and deal with it accordingly.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // Tell the service to play a track from this playlist
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackUi read the new track's
            // title from the service.
            this.trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Negative positions, such as NO_POSITION from a row being removed, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        // Tell the service to play a track from this playlist
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group ID and the row position as its item ID, which
     * onContextItemSelected decodes. Details is offered only when the row has an item. The
     * ringtone entry also needs telephony, and invalid positions get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist == null || !this.playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_DETAILS, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row position travels as the menu item ID and the action as the group ID;
        // onCreateItemContextMenu sets both. ID -1 means the item did not come from a row menu.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        Intent intent = null;
        PendingIntent pendingIntent = null;

        switch (groupId) {
            // The row is stored as pendingTrack before dialog 3 opens, because onPrepareDialog
            // starts the lookup from that field.
            case MENU_DETAILS:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Without permission to write settings, the user is sent to the system screen first,
            // and onActivityResult continues with the storage check. true is returned either way,
            // because the request stays pending.
            case MENU_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case MENU_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case MENU_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case MENU_SHARE:
                if (shareAllowed) {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // An empty share text falls back to the listening_to string with the
                            // app name.
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Builds a play Intent for this row and wraps it in a PendingIntent, so the cache
            // service can start playback once the download finishes. The Intent also carries a
            // second PendingIntent that reloads the playlist file. Each PendingIntent gets its own
            // IdGenerator request code, so Android does not treat the two as the same
            // PendingIntent.
            case MENU_CACHE_PLAY:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist playlistForTrack = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (playlistForTrack != null) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", playlistForTrack.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio173194_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio173194_PlaylistManager.createLoadIntent(this, "Radio173194_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        pendingIntent = PendingIntent.getService(this,
                                requestId,
                                playIntent,
                                0);
                        if (pendingIntent != null) {
                            // A connected cache service is called directly. Otherwise a DOWNLOAD
                            // Intent carries the same PendingIntent with AUTOPLAY true.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null; the item is
                        // still reported as handled.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                }
                break;
            // Downloads without autoplay. Live streams and items that cannot be downloaded fall
            // through to the final return.
            case MENU_CACHE_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            case MENU_CACHE_STOP:
                // Needs a connected cache service; without one the case breaks and still reports
                // the item as handled.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case MENU_RESUME:
            // Resume and play both restart the row through playTrack.
            case MENU_PLAY:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_PAUSE:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing; otherwise nothing is sent.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case MENU_STOP:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case MENU_RESET:
                // On the service's current track the playback position is reset and the cached
                // progress set to 0; any other row only has its cached progress reset, and only
                // when a cache service is connected. The rows are redrawn after either change.
                if (audioService != null && this.playlist != null) {
                    boolean refresh = false;
                    if (this.playlist.isSamePlaylist(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(this.playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(this.playlist.getUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case MENU_CACHE_DELETE:
                // A connected cache service deletes directly; otherwise a DELETE Intent goes to
                // AudioCacheService.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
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
        // Cases that break also end here, so only the default case hands the item to the
        // superclass.
        return true;
    }

    /**
     * Returns "radio_event": "Radio" in lower case plus "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text. For example, title "T", artist "A" and year "Y" give "T (A, Y)", and
     * a remote item then gets " " and its URI added. With no title, the URI alone is used. The
     * result is wrapped in the listening_to format, or is "" when empty so callers fall back to
     * the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Stays empty when the item, its title and its URI are all missing.
        String nowPlayingText = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present fields are listed in the order artist, album, year, separated by ", ".
                // For example, no artist, album "B" and year "Y" give "T (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    // Nothing but the title
                    nowPlayingText = title;
                }
                // For remote items the URI is appended after a space, so the shared text includes
                // a link.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // With no title, the URI alone is used if it is not empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        // Empty text is returned as "" rather than wrapped, so callers can tell that there was
        // nothing to share.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Context menu group IDs, used as the action code. onContextItemSelected switches on them, so
     * each value must stay distinct.
     */
    private static final int MENU_DETAILS = 6;
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION = 2;
    private static final int MENU_SET_ALARM = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_CACHE_PLAY = 11;
    private static final int MENU_CACHE_DOWNLOAD = 12;
    private static final int MENU_CACHE_STOP = 13;
    private static final int MENU_RESUME = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_CACHE_DELETE = 19;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The activity title, reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173194_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The parent classes are listed in the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls, the list and the saved state, then gets the playlist by one of three
     * routes: through the manager's saved file when the list is expandable, by building it
     * directly from resources when it is static, or by waiting for the manager's broadcast when a
     * load is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcaster = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173194_activity_title);

        // The controls stub is filled with radio_controls; the stub is hidden if inflating returns
        // no view.
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            // Passing View.NO_ID as the inflated ID lets the inflated controls keep the ID set in
            // their own layout.
            musicControlsView.setLayoutResource(R.layout.radio_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View controlsView = musicControlsView.inflate();
            if (controlsView == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }

        this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        this.stopButton = (ImageButton)findViewById(R.id.stop);
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used here without a null check.
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Restore activity state
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState, including "LastBad7Html".
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrack means a lookup was running when the activity was recreated.
            if (this.pendingTrack != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The autoplay extra is read only on a fresh creation, so a rotation does not replay a
            // track.
            if (savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is wanted only for a fresh start that did not come from the
        // notification.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        if (!Radio173194_PlaylistManager.isLoading(this)) {
            // Expandable lists go through the manager's saved file. PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED then arrives at playlistReceiver.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173194_track_types, R.array.Radio173194_track_files);
            if (this.playlistExpandable) {
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                if (this.showingTrackInfo || trackInfoPending) {
                    // While track info is shown or pending, accept a saved playlist of any age
                    maxAgeMillis = 0;
                }
                loadPlaylistFromFile(maxAgeMillis);
            } else {
                // Pure static playlist, start immediately
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio173194/radio_playlist_620622_614544_173194";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio173194_track_files,
                        R.array.Radio173194_track_titles, R.array.Radio173194_track_descriptions,
                        R.array.Radio173194_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrderOrDefault();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // A load is already running and its broadcast will deliver the playlist. Expandability
            // is recomputed only on fresh creation; otherwise the restored value stands.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173194_track_types, R.array.Radio173194_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio173194_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        // Layout used by this screen.
        setContentView(R.layout.audio_main);
    }

    /**
     * Shows share as a permanent action when shareMenuVisible is set, and otherwise removes it.
     * The refresh item is kept only when needRefresh is set, and any progress requested before the
     * menu existed is started now.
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
            // Progress requested before the menu existed is shown now
            if (refreshSpinning) {
                showRefreshItem();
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
     * Items this method does not recognise, and repeat choices made with no playlist, are passed
     * to the superclass, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can scroll back
                // once the new list arrives.
                savePlaylistAndPlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Uses the service's now-playing text while it is active, adding the URI of a
                // remote track. Otherwise it uses the playlist's current item. If both give
                // nothing, it falls back to the listening_to text with the app name.
                String title = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                } else {
                    // Without a loaded track in the service, use the playlist's current item
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        title = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean baseHandled = super.onOptionsItemSelected(item);
            if (baseHandled) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * For expandable lists, looks at the manager's status after a restart: EXPANDED starts a new
     * expand, and SAVED reloads the file with a one-day maximum age. Any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio173194_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Binds the service with a START Intent unless a bind is already made or pending, and
     * registers each receiver once. It then brings the controls up to date, which changes nothing
     * until the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            // All three filters add the default category and are registered only on the local
            // broadcaster.
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                localBroadcaster.registerReceiver(this.audioReceiver, actionFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                localBroadcaster.registerReceiver(this.ringtoneReceiver, actionFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                localBroadcaster.registerReceiver(this.playlistReceiver, actionFilter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again when the delayed load fires.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the track and service references before the superclass
     * tears down, so late callbacks find nothing to act on.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch color of -1 leaves the controls' background alone. The toolbar color is applied in
     * both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int toolbarColorToApply) {
        if (primarySwatchColor != -1) {
            this.swatchColor = primarySwatchColor;
            LinearLayout mainControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mainControlsLayout != null) {
                mainControlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarColorToApply);
    }

    /**
     * With -1, the color is taken from the toolbar theme's control color; if the theme attribute
     * is missing, toolbarColor keeps its previous value. The text color is the theme's accent for
     * that color, or the color itself without a theme. The play, pause and stop icons are tinted
     * with SRC_IN, and the title and time text are recolored.
     */
    private void applyToolbarColor(int toolbarColorToApply) {
        if (toolbarColorToApply == -1) {
            // No color given, take it from the toolbar theme
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColorToApply = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
                this.toolbarColor = toolbarColorToApply;
            }
        } else {
            this.toolbarColor = toolbarColorToApply;
        }
        this.toolbarTextColor = this.toolbarColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.toolbarColor);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.toolbarColor);
        }
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.toolbarColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.toolbarColor,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The scroll offset is read from the dialog only while it is showing; otherwise the key is
     * left out and the restore falls back to 0. Keys must match those read in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onPause() {
        super.onPause();
        // The scroll row and playlist state are saved each time the activity leaves the
        // foreground.
        savePlaylistAndPlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Request code 50 comes back from the write settings screen. The permission is checked
     * directly, without relying on resultCode. If it was granted, the stored request continues to
     * the storage check; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    handleStoragePermission(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the request, then asks the user to confirm. Confirming opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50, and cancelling or
     * backing out clears the request.
     */
    private void requestWriteSettingsPermission(int type, final int trackIndex) {
        this.pendingRequestType = type;
        this.pendingRequestTrack = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 are the ringtone types passed as request codes by handleStoragePermission. The
     * row comes from pendingRequestTrack, and a refused or empty result sets nothing. The pending
     * fields are cleared after every result, including results for codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // If request is cancelled, the result arrays are empty.
                    setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // If request is cancelled, the result arrays are empty.
                    setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // If request is cancelled, the result arrays are empty.
                    setRingtoneFromTrack(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestType = -1;
        this.pendingRequestTrack = -1;
    }

    /**
     * Both buttons share one listener and are told apart by the which argument. The cancel
     * listener handles back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * when there is no playlist. Prev and next go to the service only when it is playing this
     * playlist; otherwise they move the playlist's own cursor and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getPreviousAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null,
                        this, this.audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getPlaylistOrderOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // With no playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes onStart and stops the repeating UI work. It saves an expandable list unless the
     * manager is already saving, cancels the cache sync, stops the blink with the time left
     * visible, removes the progress loop from both views, unbinds, unregisters the receivers and
     * forgets the cached views.
     */
    @Override protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio173194_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setVisibility(TextView.VISIBLE);
            this.timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(progressRunnable);
        }

        // Unbinding also happens when only a bind request was made, because bindService already
        // registered the connection.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioReceiver != null) {
            localBroadcaster.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            localBroadcaster.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            localBroadcaster.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // These views are looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshItem();
    }

    /**
     * Records statusText even when the title view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (android.widget.TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Accepts only the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Null or empty messages are ignored. Otherwise the single reused toast gets the new text and
     * is shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the repeat mode to the service and to this playlist, and stores its name under
     * REPEAT_MODE in the shared audio preferences. The toast appears only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which can be a
     * different object, and stores its name under PLAYLIST_MODE.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        // The service's copy gets the new mode too.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A named preferences file, separate from the activity-private one that holds listIndex.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The Intent carries only the file name, so the playlist is handed to the manager through its
     * static slot before the SAVE service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.action.SAVE",
                null, this, Radio173194_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173194_playlist.json");
        Radio173194_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is no older than maxAgeMillis. The result
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.action.LOAD",
                null, this, Radio173194_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173194_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Collapses the refresh action view if the item exists, and always clears the pending-progress
     * flag.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Expands the refresh action view to show progress.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        // Without an action item yet, the progress is shown once the menu is created.
        refreshSpinning = refreshItem == null;
    }

    /**
     * Places a new playlist in the manager's static slot, with this screen's path, automatic
     * expansion, the current shuffle mode and repeat off. The Intent sends the resource array IDs
     * and the file name, and SAVE_AFTER_EXPANDING makes the manager save the result. Progress
     * shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev614544.app620622.Radio173194.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio173194_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio173194/radio_playlist_620622_614544_173194";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrderOrDefault();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio173194_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173194_track_files);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173194_track_titles);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173194_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173194_track_types);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173194_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Compares the cache records of the playlist's items with the files on disk and with the
     * service's playback, in the background. It returns Boolean dirty when any record changed, and
     * onPostExecute then redraws the list. The activity field must be set before execute, and the
     * per-item isCancelled check lets onStop's cancel end the walk early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio173194 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            // Without a playlist or a cache service there is nothing to check, so the result is
            // false.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(dirty);
            }
            // Read once before the walk, so every item is judged by the same storage and download
            // state.
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean queueSupported = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                AudioItem currentAudioItem = samePlaylist ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                int playlistSize = activity.playlist.size();
                // Check that the cached files are still there
                for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        boolean currentItem = audioItem.matches(currentAudioItem);
                        // Only items the cache service reports as downloaded have their records
                        // checked.
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record marked cached is unmarked when storage is not available or
                            // its file is gone.
                            if (cacheItem.cached) {
                                boolean listedAsCached = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                                if (!listedAsCached) {
                                    activity.cacheService.setCached(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean listedAsCached = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                                if (listedAsCached) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Queued items are downloaded again when downloads are allowed, unless
                            // they are live streams or cannot be downloaded.
                            if (queueSupported && status == CacheItem.CacheState.QUEUED) {
                                boolean downloadable = audioItem.isDownloadable() && !audioItem.type.isLiveStream();
                                if (downloadable) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!samePlaylist || !currentItem) {
                                    // The cached file is no longer playing in this list
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // The current item then gets the live state. For example, a streaming
                        // track becomes STREAMING, a track playing from file becomes PLAYING, and
                        // a paused track becomes PAUSED.
                        if (samePlaylist && currentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                // Check that the cached files are still there
                int playlistSize = activity.playlist.size();
                for (int i = 0; i < playlistSize && !this.isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean listedAsCached = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                                if (!listedAsCached) {
                                    activity.cacheService.setCached(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean listedAsCached = storageAvailable && activity.cachedFileExists(cacheItem.fileName);
                                if (listedAsCached) {
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(dirty);
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the recycler still
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean)result;
            if (!this.isCancelled() && dirty && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Dialog 2 is the track info view; OK and cancel both clear showingTrackInfo. Dialog 3 is the
     * lookup progress. Cancelling it cancels the task and removes the dialog, so the next
     * showDialog(3) builds it again and onPrepareDialog starts a new lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Progress while the track info is retrieved
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            Radio173194.this.removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, fills the views only while showingTrackInfo is set. Each optional section
     * (artist, album, year, stream status, description) shows its heading, divider and text when
     * its field is non-empty and hides all three otherwise. The title falls back to
     * track_has_no_title. For dialog 3, starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the dialog has laid out its
                                // text, so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {scrollView.scrollTo(0, trackInfoScrollY); }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A live stream is queried with StreamInfoTask2 unless its URL failed last time;
                // in that case the dialog opens at once with empty stream data. Assets are read
                // with MetadataTask from an asset file descriptor, and other tracks with
                // StreamInfoTask.
                AudioItem track = this.pendingTrack;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        // Only query the stream status if the URL did not fail before
                        if (isNewUrl(track.uri)) {
                            this.pendingTrack = track;
                            StreamInfoCallback callback = new StreamInfoCallback(this, track);
                            StreamInfoTask2 task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{ track.uri });
                            return;
                        }
                        showTrackInfo(track, TrackInfo2.empty());
                        return;
                    }
                    this.pendingTrack = track;
                    MetadataInfoCallback callback = new MetadataInfoCallback(this, track);
                    if (track.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        this.trackInfoTask = task;
                        try {
                            // Figure out path with subfolder if there is one
                            String uri = track.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when it is non-empty. For example,
                            // folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null or empty
                            // folder opens "a.mp3".
                            String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // An asset that cannot be opened clears the lookup state, and an error
                            // snackbar is posted.
                            this.trackInfoTask = null;
                            this.pendingTrack = null;
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, track));
                            }
                            return;
                        }
                    }
                    StreamInfoTask task = new StreamInfoTask(callback);
                    this.trackInfoTask = task;
                    task.execute(new String[]{ track.uri });
                    return;
                }
                if (handler != null) {
                    // Dialog 3 was opened with no track chosen, so it is closed and an error
                    // snackbar is shown.
                    handler.post(new NoPendingTrackRunnable(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Clears the lookup state at once, then posts the rest to the main thread. There the progress
     * dialog is removed, the fields are filled and dialog 2 is shown. Artist, album and year are
     * set empty, so their sections stay hidden for streams.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Compared by reference, so only the instance returned by TrackInfo2.empty()
                    // counts as no data.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // For example, item title "Station" and song "Song" give "Station",
                            // two line breaks, then "Song".
                            trackInfoTitle = audioItem.title + eol
                                    + eol
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Any non-zero streamStatus is shown as online, and 0 as offline.
                        String statusString = getString(trackInfo.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast = statusString + eol +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * Null is never new, so a stream with no URL is never queried. Otherwise the URL is new unless
     * it equals the last failing one.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastBadUrl);
    }

    /** Clears the track info fields before a lookup's result fills them. */
    void clearTrackInfo() {
        // Sets all six text fields to null; the scroll offset is not touched.
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    void prepareTrackInfoDialog() {
        // The next dialog starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /** Shows the track info fields in the info dialog's views, once the dialog has them. */
    void refreshTrackInfoViews() {
        // Each view is cast and used directly, so the info layout must contain all six text IDs.
        // Nothing happens before dialog 2 has inflated its view.
        if (trackInfoView != null) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            ((TextView)trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
            ((TextView)trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
            ((TextView)trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
            ((TextView)trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
            ((TextView)trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
        }
    }

    // Receives the status of a live stream
    static final class StreamInfoCallback implements TrackInfoTask.Listener {
        /**
         * A failed or empty result records the URL in lastBadUrl. The dialog opens either way, and
         * showTrackInfo treats null and empty results as no stream data.
         */
        private final Radio173194 parent;
        private final AudioItem track;

        StreamInfoCallback(Radio173194 parent, AudioItem track) {
            this.parent = parent;
            this.track = track;
        }

        @Override
        public void onTrackInfo(TrackInfo2 result) {
            if (result == null || result == TrackInfo2.empty()) {
                // Remember the failing URL so it is not queried again
                parent.lastBadUrl = track.uri;
            }
            parent.showTrackInfo(track, result);
        }
    }

    // Receives the tags read from a file or asset
    static final class MetadataInfoCallback implements TrackInfoListener {
        /**
         * On success, copies the tags into the fields, takes the description from the item and
         * shows dialog 2. On failure, posts a toast naming the URI. The progress dialog and
         * pendingTrack are cleared in both cases.
         */
        private final Radio173194 parent;
        private final AudioItem track;

        MetadataInfoCallback(Radio173194 parent, AudioItem track) {
            this.parent = parent;
            this.track = track;
        }

        @Override
        public void onTrackInfo(final TrackInfo result) {
            parent.removeDialog(3);
            parent.trackInfoTask = null;
            if (result != null && result != TrackInfo.empty()) {
                parent.trackInfoTitle = result.title;
                parent.trackInfoArtist = result.artist;
                parent.trackInfoAlbum = result.album;
                parent.trackInfoYear = result.year;
                parent.trackInfoShoutcast = "";
                parent.trackInfoDescription = track.description;
                parent.trackInfoScrollY = 0;
                parent.showingTrackInfo = true;
                parent.showDialog(2);
            } else if (parent.handler != null) {
                parent.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(parent,
                                parent.getString(R.string.io_error_metadata, track.uri),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
            parent.pendingTrack = null;
        }
    }

    /**
     * Removes the progress dialog and shows a snackbar on the list naming the asset URI, with the
     * text in toolbarTextColor. Without the recycler only the dialog is removed.
     */
    static final class AssetErrorRunnable implements Runnable {
        private final Radio173194 parent;
        private final AudioItem audioItem;

        AssetErrorRunnable(Radio173194 parent, AudioItem audioItem) {
            this.parent = parent;
            this.audioItem = audioItem;
        }

        @Override
        public void run() {
            parent.removeDialog(3);
            View view = parent.recyclerView;
            if (view != null) {
                String message = parent.getString(R.string.io_error_metadata, audioItem.uri);
                Snackbar bar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
                if (bar != null) {
                    View snackbarView = bar.getView();
                    if (snackbarView != null) {
                        TextView textView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
                        if (textView != null) {
                            textView.setTextColor(parent.toolbarTextColor);
                        }
                    }
                    bar.show();
                }
            }
        }
    }

    /**
     * Same handling as AssetErrorRunnable, with the error_no_track_selected message.
     */
    static final class NoPendingTrackRunnable implements Runnable {
        private final Radio173194 parent;

        NoPendingTrackRunnable(Radio173194 parent) {
            this.parent = parent;
        }

        @Override
        public void run() {
            parent.removeDialog(3);
            View view = parent.recyclerView;
            if (view != null) {
                String message = parent.getString(R.string.error_no_track_selected);
                Snackbar bar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
                if (bar != null) {
                    View snackbarView = bar.getView();
                    if (snackbarView != null) {
                        TextView textView = (TextView)snackbarView.findViewById(R.id.snackbar_text);
                        if (textView != null) {
                            textView.setTextColor(parent.toolbarTextColor);
                        }
                    }
                    bar.show();
                }
            }
        }
    }

    /**
     * Passes results to showTrackInfo. On error, only the HTTP and not-a-status-page reasons
     * record the URL as lastBadUrl.
     */
    static final class TrackInfoFetchListener implements StreamInfoTask2.DownloadListener {
        final Radio173194 radio;

        final AudioItem item;

        TrackInfoFetchListener(final Radio173194 radioIn, final AudioItem itemIn) {
            this.radio = radioIn;
            this.item = itemIn;
        }

        @Override
        public final void onTrackInfo(final TrackInfo2 trackInfo) {
            this.radio.showTrackInfo(this.item, trackInfo);
        }

        @Override
        public final void onError(final String url, final int reason) {
            // Only these two reasons record the URL; any other reason leaves lastBadUrl unchanged.
            switch (reason) {
                case StreamInfoTask2.ERROR_HTTP:
                case StreamInfoTask2.ERROR_NOT_A_STATUS_PAGE:
                    this.radio.lastBadUrl = url;
                break;
            }
        }
    }

    /**
     * Fills the fields and shows dialog 2 even when no tags come back; the title and description
     * always come from the item. Fields are cleared first, then filled and written into any dialog
     * views that already exist, and the scroll is reset before the dialog is shown.
     */
    static final class TrackInfoLoadListener implements TrackInfoListener {
        final Radio173194 radio;
        final AudioItem item;

        TrackInfoLoadListener(Radio173194 radioIn, AudioItem audioItem) {
            this.radio = radioIn;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.radio.trackInfoArtist = trackInfo.artist;
                this.radio.trackInfoAlbum = trackInfo.album;
                this.radio.trackInfoYear = trackInfo.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.refreshTrackInfoViews();
            this.radio.showingTrackInfo = true;
            this.radio.prepareTrackInfoDialog();
            this.radio.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description, the other fields empty, after
     * removing the progress dialog.
     */
    static final class TrackInfoFallback implements Runnable {
        final Radio173194 radio;
        final AudioItem item;

        TrackInfoFallback(final Radio173194 radioIn, final AudioItem itemIn) {
            this.radio = radioIn;
            this.item = itemIn;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.prepareTrackInfoDialog();
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.refreshTrackInfoViews();
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }
    }

    /**
     * Closes the progress dialog and shows the unable_to_get_track_info toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio173194 radio;

        TrackInfoErrorRunnable(final Radio173194 radioIn) {
            this.radio = radioIn;
        }

        @Override
        public final void run() {
            this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
