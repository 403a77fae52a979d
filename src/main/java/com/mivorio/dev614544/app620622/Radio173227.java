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

/**
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener, so refreshList passes this activity three times to AudioListAdapter. Row
 * taps arrive in onItemClick and row menus in onCreateItemContextMenu.
 */
public class Radio173227 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * buildEventName lowercases this prefix and appends the suffix: "radio" + "_event" gives
     * "radio_event".
     */
    private static final String EVENT_NAME_PREFIX = "Radio";
    private static final String EVENT_NAME_SUFFIX = "_event";

    /**
     * Managed-dialog ids for showDialog and removeDialog. onCreateDialog builds the dialog for
     * each id, and onPrepareDialog either fills it or, for the waiting dialog, starts the fetch
     * whose result later shows DIALOG_TRACK_INFO.
     */
    final static int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this id starts the fetch in onPrepareDialog; every result path removes it again with
     * removeDialog.
     */
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to continue
     * the ringtone request that was waiting on that screen.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it about this activity
     * with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * -1 marks the accent color as not yet read. onCreate reads it once from AppInfo, and both
     * share paths pass it to AppInfo.getAppName for their fallback text.
     */
    int accentColor = -1;
    /**
     * Together with pendingRequestType this remembers a sound request (1 ringtone, 2 notification,
     * 3 alarm) while a permission dialog or the settings screen is open. Every outcome path resets
     * both to -1, and onActivityResult resumes only when both are set.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position taken from the context menu item; onRequestPermissionsResult
     * passes it to setRingtone once storage permission is granted.
     */
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast instance reused by showToast, which only replaces its text, so repeated shuffle or
     * repeat messages all go through the same object.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyTheme overwrites it from the toolbar theme or from the
     * swatch, and keeps it when neither is available.
     */
    private int themeColor = 0xdfffffff;
    private int themeColorAlt = 0xdfffffff;
    /**
     * Last toolbar color delivered by onToolbarSwatchReady, also painted onto the control panel
     * background.
     */
    private int toolbarColor;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Filled in by playerConnection when the bind completes and set to null in onDestroy. The bind
     * is asynchronous, so almost every playback path checks this for null before using it.
     */
    private AudioService audioService;
    /**
     * Text last handed to setTrackTitle. It is kept even when no title view exists, so
     * onSaveInstanceState can store it and the Stopped and title-change handlers can compare it
     * with the no_track string.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Becomes true only in onServiceConnected, whereas serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that has not yet connected is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; the three sound options start disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Sharing from the row menu starts enabled.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is pinned as an action or
     * removed.
     */
    private boolean shareVisible = true;

    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * broadcastManager: onStart creates and registers one only when its field is null, and onStop
     * unregisters it and clears the field.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache reconciliation task; onStop cancels it with interruption allowed and drops the
     * reference.
     */
    private CacheSyncTask preloadTask;

    /**
     * Set by cacheConnection on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * Download, delete and progress actions call this directly when it is non-null and fall back
     * to starting AudioCacheService with an intent otherwise.
     */
    private AudioCacheService audioCacheService;
    private MetadataTask2 cacheLoader;

    /**
     * Phase of the paused-time blink: each tick shows the time view when this is true and hides it
     * when false, then flips the flag.
     */
    private boolean blinkState = false;
    /**
     * A no-argument Handler uses the looper of the thread that constructs it, which for an
     * activity is the main thread, so the track-info runnables posted here may touch dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Rotation of the default display, captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Assigned in onCreate; several handlers dereference it without a null check, so they rely on
     * onCreate having run first.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance,
     * after which both refer to the same object, and PlaylistManagerReceiver replaces it with the
     * manager's current playlist.
     */
    private Playlist playlist;

    /**
     * Track to play automatically once the playlist is ready, e.g. when started from a notification
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh start that did not come from a notification, so the first track plays once
     * both the service and the playlist are ready. Whichever of onServiceConnected and refreshList
     * sees both first consumes it.
     */
    private boolean autoPlayPending;

    /**
     * True when Playlist.isExpandable reports that the track arrays need expansion. It selects the
     * manager load, expand and save paths in onCreate, onRestart and onStop, and survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * MenuItem from the option menu while initializing; will not be valid after
     * the menu completes creation
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show the refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it through updateRefreshMenu, and hideRefreshAction clears it.
     */
    private boolean mStartProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean mNeedRefreshAction;

    /* ==========================================================================================
     * MARK: Track Info Dialog
     */

    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is read from the live view in
     * onSaveInstanceState, restored in onCreate, reset to 0 for each new result, and applied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what onPrepareDialog shows. A null or empty value hides that section's
     * heading, divider and text, except the title, which falls back to track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when a result arrives, when the fetch is cancelled, or when the activity is destroyed; it is
     * parcelled into the saved state and restored in onCreate.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the URI of the last stream whose metadata came back empty, or the html passed with
     * error codes -3 and -1 to TrackInfoFetchListener. isNewHtml refuses to refetch a URI equal to
     * it. volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be up. Its OK button and cancel clear it,
     * onPrepareDialog fills nothing while it is false, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Same string resource as the toolbar title set in onCreate.
        return getString(R.string.Radio173227_activity_title);
    }

    /* ==========================================================================================
     * MARK: Service Connections
     */

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs once the bind completes. It takes the service from the binder, refreshes the
        // controls, restarts the blink if this playlist is paused, and then reconciles the
        // playlists. A non-empty service playlist with the same id is adopted as the activity's
        // own and pushed into the adapter; a null or empty one is replaced by the activity's
        // playlist; a non-empty one with another id is left alone. Finally the pending auto-play,
        // if any, is run or dropped.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Called when the connection with the service has been established
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // If a track is paused, make sure the timestamp is blinking
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            // Start playing, if applicable
            if (playlist != null && audioService != null)
            {
                Playlist loaded = audioService.getPlaylist();
                if (loaded != null && loaded.size() != 0)
                {
                    if (playlist.isSamePlaylist(loaded))
                    {
                        // The playlists have the same ID, use the service's copy
                        playlist = loaded;
                        audioService.playerType = 3;
                        // isSupposedToCacheAudio returns false, so auto-start is switched off
                        // here.
                        audioService.setAutoStart(isSupposedToCacheAudio());
                        AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(loaded);
                        }
                    }
                }
                else
                {
                    // The service had nothing loaded, so it receives this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isSupposedToCacheAudio());
                }
                // Recomputed after the possible setPlaylist above, so it is true whenever the
                // service now holds this playlist.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped || (paused && !isSame): a
                // stopped service, or one paused on another playlist, may start; a paused session
                // of this playlist, or anything that is playing, is left alone. Example: paused on
                // this station gives false || (true && false) = false.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !isSame;
                // An explicit track from the intent wins over the first-track auto-play and
                // returns early. Both flags are consumed even when canStart is false, so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending)
                {
                    if (canStart)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its reference, which only onDestroy
            // sets to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Stores the cache service, then calls switchFile with "audio_cache.dat" before
        // loadAndMerge with "Radio173227_cache.dat", in that order.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173227_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clears cacheBound and cacheLoader; audioCacheService keeps its reference.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /* ==========================================================================================
     * MARK: Play and Pause
     */

    BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        // BlinkTimer runs this on each tick. It is started whenever the service pauses this
        // playlist, and stopped, with the time view forced visible, on Preparing, Stopped and
        // Playing. With blinkState false a tick hides the time and sets the flag, so the next tick
        // shows it again.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop reschedules itself one second later only while isPlaying is true, so after
            // a pause or stop it makes one last update and ends. It is posted on the seek bar when
            // one exists and on the time view otherwise, which is why onStop removes it from both.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as "0:00"; the seek bar receives the raw position
                    // in both branches.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes, and the next run is posted on
                // currentTimeView.
                int position = audioService.getPosition();
                if (position != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Constant false; every setAutoStart call that uses it switches auto-start off.
     */
    private static boolean isSupposedToCacheAudio()
    {
        return false;
    }

    /**
     * Copies AudioService broadcasts onto the controls. Every action is ignored unless
     * isPlaybackActive holds, that is, unless the service exists and holds a playlist with this
     * activity's playlist id, so broadcasts about another station leave this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int position;

            String action = intent.getAction();

            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");

                // The state extra is converted with Enum.valueOf, which throws if the extra is
                // missing or is not a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing shows the new track's title and the pause button, stops the blink
                    // with the time visible, and zeroes the seek bar and the time.
                    case Preparing:
                        // Set the title to be the name of the track.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Make sure progress indicator is not blinking
                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Make sure that "current time" looks like the progress bar reset
                        if (seekBar == null)
                        {
                            // onStop sets seekBar to null, so it is looked up again here before
                            // being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        // Change play button to visible
                        updatePlayPauseButtons(false);

                        // Make sure progress indicator is not blinking
                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Clear the title when a stream has stopped
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Reached only when the shown title is something other than the
                            // no_track text; it is blanked so a stopped stream shows no stale song
                            // title, while no_track itself stays.
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi restarts the once-a-second progress loop, which a
                        // pause had let lapse.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        // Make sure progress indicator is not blinking
                        if (progressBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        // The progress loop needs no removal here because it stops rescheduling
                        // itself once isPlaying is false; only the blink is started.
                        updatePlayPauseButtons(false);

                        // Make sure blinking is enabled
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-track indicators follow the
                // service; mRecyclerView is dereferenced without a null check.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action))
            {
                // The seek position extra defaults to 0; it moves the seek bar when one exists and
                // is always formatted into the time text.
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // A missing or empty title becomes the no_track text. A real title arriving while
                // the service is stopped is blanked, unless the screen currently shows no_track,
                // in which case the new title replaces it.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Suppress showing the "song title" of a live stream if it is stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged; otherwise the error text takes the
                // title's place and is recorded in statusText.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions; both branches are
     * empty, so receiving either changes nothing on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do here
            }
            else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do here
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /* =====================================================================================
     * MARK: Playlist Expansion
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives Radio173227_PlaylistManager results. LOADED and EXPANDED both adopt the
         * manager's current playlist, reset repeat to OFF, apply getPlaylistMode, sync the list
         * with the service and rebuild the rows; LOADED also saves and refreshes the controls, and
         * EXPANDED also hides the refresh spinner. NOT_LOADED falls back to expanding, SAVED does
         * nothing, and ERROR hides the spinner only for expansion failures.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Playlist newPlaylist;
            boolean syncPlaylist;

            if ("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced: the service is given the new playlist only
                // if it has none or holds the activity's old playlist, so a service playing
                // another station keeps its own.
                syncPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read while playlist still refers to the old list, so without a stored
                // PLAYLIST_MODE the old list's shuffle mode carries over.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio173227_PlaylistManager.getCurrentPlaylist();
                // A null result from the manager leaves the current playlist, rows and controls as
                // they were.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // sync carries the service's current track index and player state into the new
                    // list when the service holds the same playlist.
                    sync(playlist);
                    refreshList();
                    // Hands the adopted list, with its modes, back to the manager for saving.
                    savePlaylist();
                    if (syncPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    // Make sure that blinking is enabled
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The saved playlist could not be used, so the track arrays are expanded afresh.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                syncPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio173227_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    sync(playlist);
                    refreshList();
                    // No save here: expandPlaylist already asked the manager to save after
                    // expanding.
                    if (syncPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hide the refresh action bar item
                hideRefreshAction();
                return;
            }

            if ("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }

            if ("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is converted with Enum.valueOf, so an unknown name throws; a
                // missing extra skips the switch.
                String status = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        // Save and load failures change nothing on screen; only an expansion
                        // failure has a spinner to hide.
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            // Hide the refresh action bar item
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /* ==========================================================================================
     * MARK: Activity Lifecycle
     */

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the screen: inflates the player controls into the stub, wires the buttons and the
     * list, restores saved fields, reads auto-play extras, obtains the playlist and applies the
     * theme. The playlist comes straight from resource arrays when they need no expansion, from a
     * manager load when they do, or, when a manager load is already running, later from that
     * load's broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Every receiver registration and unregistration goes through this LocalBroadcastManager,
        // so these broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // ---------------------------------
        // Set up the toolbar

        setToolbarTitle(R.string.Radio173227_activity_title);

        // The stub is replaced by the radio_controls layout; when the stub is missing, inflation
        // is skipped and the button lookups below find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id given in radio_controls rather than having
            // one imposed.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                // Need to hide it
                stub.setVisibility(View.GONE);
            }
        }

        // ---------------------------------
        // Set up player controls

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // ---------------------------------
        // Set up RecyclerView

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, so
        // notifyDataSetChanged does not force the parent to lay it out again.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // ---------------------------------
        // Handle orientation changes

        boolean restoringTrackInfo = false;
        // Restore after recreation; every key read here must match the one written in
        // onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" is spelled the same in onSaveInstanceState; changing one
            // without the other loses the value.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                // A parcelled pending item means a fetch was running. That counts as restoring
                // track info, which later makes the playlist load use a max age of 0.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Reapplying the saved title through setTrackTitle also sets statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            mStartProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for a request to auto-play a track
        boolean fromNotification = false;
        Intent autoPlayIntent = getIntent();
        // Intent extras are read only on first creation; after recreation autoPlayTrack stays -1,
        // so rotating the screen does not replay the track.
        if (autoPlayIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = autoPlayIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = autoPlayIntent.getBooleanExtra("fromNotification", false);
        }
        // Worked cases: a normal launch gives true; a notification launch gives false, leaving
        // only autoPlayTrack; any recreation gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When no manager load is in progress, the playlist is either requested from the manager
        // or built here; otherwise the running load delivers it through PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        if (!Radio173227_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173227_track_types, R.array.Radio173227_track_files);
            if (playlistExpandable)
            {
                mNeedRefreshAction = true;
                // The max age is 86,400,000 ms (24 × 60 × 60 × 1000, one day) normally, and 0
                // while the info dialog is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // Arrays that need no expansion become a playlist here, with the same path, modes
                // and owner class that expandPlaylist gives the manager's template.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173227/radio_playlist_620622_614544_173227";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio173227_track_files,
                        R.array.Radio173227_track_titles,
                        R.array.Radio173227_track_descriptions,
                        R.array.Radio173227_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                // refreshList then installs the adapter and may start auto-play if the service is
                // already connected.
                playlist = loaded.build();
                refreshList();
            }
        }
        else
        {
            // A manager load started before this instance existed is still running; on a fresh
            // start the expandable flag is recomputed so the refresh item appears in the menu.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173227_track_types, R.array.Radio173227_track_files);
                mNeedRefreshAction = playlistExpandable;
            }

            // Show the in-process progress indicator (won't be drawn until the menu has been created)
            if (Radio173227_PlaylistManager.isExpanding(this))
            {
                updateRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded here and again from onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the rotation angle
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves displayRotation at -1.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Set the theme color to something; this gets refined from the toolbar swatch.
        applyTheme(-1);
    }

    /**
     * -1 is the marker for deriving the color from the theme: the tint then becomes the toolbar
     * theme's control color, or stays the previous themeColor when the theme attribute is absent.
     * -1 is also the int value of opaque white, 0xFFFFFFFF, so a white swatch color takes the same
     * path. themeColorAlt starts as themeColor and becomes the theme's accent when a theme exists.
     * The play, pause and stop icons are tinted with SRC_IN, and the title and time text are
     * recolored.
     */
    private void applyTheme(int themeColorValue)
    {
        if (themeColorValue == -1)
        {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                themeColorValue = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
                themeColor = themeColorValue;
            }
        }
        else
        {
            themeColor = themeColorValue;
        }

        themeColorAlt = themeColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            themeColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
        {
            title.setTextColor(themeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null)
        {
            time.setTextColor(themeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A toolbar color of -1 is ignored, leaving the panel background unchanged. The theme color is
     * passed on even when it is -1, which makes applyTheme fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColorValue, int themeColorValue)
    {
        if (toolbarColorValue != -1)
        {
            toolbarColor = toolbarColorValue;

            // Set the music player bar color to match the toolbar
            LinearLayout controlPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlPanel != null)
            {
                controlPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(themeColorValue);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds and registers on every start, because onStop undoes both. The service is bound with
     * its START action and player type extra 3 before the receivers are registered, and
     * refreshPlaybackUi finally redraws the controls if the service reference is already set.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service so that we can pause/resume without having to "play" first
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives later
            // in playerConnection.onServiceConnected.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            // An IntentFilter with a category still matches broadcasts that carry no category;
            // this one also accepts those that carry CATEGORY_DEFAULT.
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, statusIntentFilter);
            }
        }

        // Covers every action that PlaylistManagerReceiver handles.
        if (playlistReceiver == null)
        {
            IntentFilter statusIntentFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, statusIntentFilter);
            }
        }

        // Has an effect only if the service reference is already set, for example on a restart.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // savePlaybackState stores the first fully visible row so that refreshList can scroll back
        // to it.
        super.onPause();

        // Save the current list position
        savePlaybackState();

        // Configuration is not being retained during this call
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On return from the stopped state, expandable playlists are reconciled with the manager's
     * last status: EXPANDED expands again, SAVED reloads with the one-day max age, and any other
     * status leaves things alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Radio173227_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Undoes onStart in this order: save the playlist unless the manager is already saving, cancel
     * the cache task, unbind, unregister all three receivers, drop the title view and seek bar
     * references so they are looked up again, stop the progress loop and hide the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist, with its shuffled state
        if (playlistExpandable)
        {
            if (!Radio173227_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        // Stop cache sync
        if (preloadTask != null)
        {
            // cancel(true) allows the task's thread to be interrupted.
            preloadTask.cancel(true);
            preloadTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Detach our existing connection
            unbindService(playerConnection);
            // Both flags are reset so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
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

        // Nulling the title view makes the next refreshPlaybackUi rewrite the title, since it sets
        // the title only when this reference is null.
        trackTitleView = null;

        if (currentTimeView != null)
        {
            // The progress loop may be posted on either view, so both queues are cleared.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // The task is cancelled with interruption allowed and the pending item dropped before the
        // superclass tears the activity down.
        pendingTrackItem = null;

        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        // The service reference is cleared last, just before super.onDestroy.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Returns the superclass result unchanged.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; a key spelled differently on either side loses its
     * value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Only a running fetch stores its item; an absent key restores as null.
        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing and its view exists;
        // otherwise onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /* ========================================================================================
     * MARK: Phone calls
     */

    private boolean hasTelephony()
    {
        // True when there is no TelephonyManager or its phone type is anything but
        // PHONE_TYPE_NONE. Only a device reporting no phone radio counts as lacking telephony, and
        // that hides the ringtone entry and refuses ringtones in setRingtone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /* ==========================================================================================
     * MARK: Play and Pause
     */

    private void updatePlayPauseButtons(boolean playStatus)
    {
        // Shows one of play and pause: pause when playStatus is true and the service holds this
        // playlist, play otherwise. Example: with the service playing another station
        // isPlayerActive is false, so play is visible.
        boolean isPlayerActive = playStatus && isPlaybackActive();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayerActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayerActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlaybackActive()
    {
        // True only when the service is connected, this activity has a playlist, and the service's
        // playlist has the same id; most controls and broadcast handlers are scoped by this test.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Redraws the controls from the service, but only while it holds this playlist. An active
     * service sets the time, restarts the progress loop if playing and rewrites the title only
     * when the title view reference was dropped; an inactive one shows "0:00". In both cases the
     * buttons follow isPlaying.
     */
    private void refreshPlaybackUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing before posting keeps repeated calls from running two loops at once.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setCurrentTimeText(String text)
    {
        // The view is found on first use and cached; when it cannot be found the call changes
        // nothing.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is recorded before the view lookup, so it is kept for saving even when no
        // title view exists.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /* ==========================================================================================
     * MARK: Ringtones
     */

    private String getRingtoneTypeName(int type)
    {
        // Maps the three RingtoneManager types to display names for the error toasts; any other
        // value throws IllegalArgumentException. setRingtone is called only with those three
        // constants.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * First permission step for setting a sound. It records the request, then asks for
     * WRITE_EXTERNAL_STORAGE if that is missing, showing an explanation dialog first when the
     * platform says a rationale is due. When permission is already held, codes 1, 2 and 3 go
     * straight to setRingtone as ringtone, notification and alarm, and the pending pair is
     * cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code doubles as the permission request code,
                                // so onRequestPermissionsResult can tell which sound type was
                                // asked for.
                                ActivityCompat.requestPermissions(Radio173227.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;

                            default:
                                // No permission:
                                pendingRequestCode = -1;
                                // Declining the explanation drops the request, so a later grant
                                // cannot act on stale values.
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // No permission:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
                return;
            }
            // Without a rationale the request goes out directly; the answer arrives in
            // onRequestPermissionsResult, which then reads pendingRequestType as the position.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode)
        {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Delivers the chosen track to SetRingtoneService; position is a playlist index and type is
     * one of the three RingtoneManager constants.
     */
    private void setRingtone(int position, int type)
    {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and for type 1 the hasTelephony result. Each failure shows its own
        // toast and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An index outside the playlist yields a null item and the could-not-get-item
                // toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds are
                    // allowed on devices without a phone.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the type;
                    // SetRingtoneReceiver is registered for its RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Completes a storage permission request made by setRingtoneWithPermission. An empty
     * grantResults, which the platform uses for an interrupted request, counts as a denial.
     * Unknown codes go to the superclass, and the pending pair is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /* ----------------------------------------------------------------
     * MARK: Track Info dialog
     */

    private String buildNowPlayingText(AudioItem track)
    {
        // Example: title "Song", album "Live", artist "Band", no year gives "Song (Live, Band)".
        // Only a year "X" gives "Song (X)". A web link appends a space and the
        // URI. With no title the URI is used alone, or "" when it is empty too. A non-empty
        // result is wrapped in listening_to; an empty one is returned as "".
        String nowPlaying = "";
        // A null track skips straight to the empty check and returns "".
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = !(album == null || album.length() == 0);
                boolean hasArtist = !(artist == null || artist.length() == 0);
                boolean hasYear = !(year == null || year.length() == 0);

                // The bracketed part lists album, artist and year in that order, comma-separated,
                // skipping absent ones: artist "Band" and year "1999" with no album gives "Song
                // (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                // Append a link to the track, if possible
                if (track.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlaying = title;
            }
            else
            {
                // An untitled track falls back to its URI whether or not it is remote.
                if (track.uri != null && track.uri.length() > 0)
                {
                    nowPlaying = track.uri;
                }
            }
        }
        if (nowPlaying.length() == 0)
        {
            return "";
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; a null URI is never new, so it
     * skips the network fetch and shows empty info.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // Requires the cache service and a non-empty file name, then tests that a file exists at
        // the path the service builds for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /* ==========================================================================================
     * MARK: Track Info
     */

    private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo)
    {
        // Fills the dialog fields from stream metadata. A TrackInfo2 counts as empty only when it
        // is the very instance returned by TrackInfo2.empty(), since != compares references.
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo2.empty())
        {
            String newline = System.getProperty("line.separator");
            // Example: item "Station" with song "Tune" gives "Station", two line separators, then
            // "Tune"; an empty song title leaves just "Station".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title;
            // Five lines: online or offline depending on whether streamStatus is non-zero, current
            // and unique listeners, peak, maximum and bitrate, each from its string resource.
            shoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Stream metadata carries no artist, album or year, so those sections are emptied and
        // onPrepareDialog hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once on the calling thread and posts the rest to uiHandler: remove
     * the waiting dialog, fill the fields, scroll to the top and show the info dialog. An empty or
     * null result records the item's URI in lastBadHtml, so the next request for the same stream
     * skips the fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (trackInfo == null || trackInfo == TrackInfo2.empty())
                    {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    void resetTrackInfo()
    {
        // Blanks all six displayed strings before a listener fills the ones it has.
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void updateTrackInfoViews()
    {
        // onPrepareDialog fills the dialog's views from the trackInfo fields; new info starts at the top.
        trackInfoScrollY = 0;
    }

    void dismissLoadingState()
    {
        // Clears the running task and the pending item once a result has been taken over.
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Records the request and explains why write-settings access is needed. OK opens the system
     * MANAGE_WRITE_SETTINGS screen for this package, whose return reaches onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS; the negative button or a cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingRequestType = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        // No permission:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // No permission:
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Below API level M there is no runtime write-settings grant, so this returns true; from M
        // on Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons share one listener, which tells them apart by the button code; the cancel
        // listener covers back presses and other cancellation.
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings return is handled: the grant is re-checked with canWriteSettings
        // rather than resultCode, and a granted request continues into the storage permission
        // step. The superclass sees every result.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both parts of the pending request must be set; a -1 in either drops it without a
                // message.
                if (pendingRequestCode != -1 && pendingRequestType != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestType);
                }
            }
            else
            {
                // No permission:
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /* ==========================================================================================
     * MARK: Playlist
     */

    private void sync(Playlist newPlaylist)
    {
        // Makes newPlaylist agree with the playlist the service already holds, then hands it over.
        // When the service's list differs from the activity's and has another id, it returns
        // without touching the service. With the same id the current track carries over: the
        // service's index if it still points at the service's current item, otherwise that item's
        // position in newPlaylist by equality, then by URI.
        if (audioService != null && newPlaylist != null)
        {
            Playlist loaded = audioService.getPlaylist();
            if (loaded != null)
            {
                Playlist.prepare();
                if (!loaded.isEqualTo(playlist))
                {
                    if (!loaded.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    int track = loaded.getCurrentIndex();
                    // Example: the service's list has index 3, but its current item is no longer
                    // item 3; that item found at position 5 in newPlaylist makes 5 the new current
                    // index.
                    if (track == -1 || !AudioItem.areSame(loaded.getItem(track), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            track = newPlaylist.indexOf(current);
                            if (track == -1)
                            {
                                track = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            track = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves newPlaylist's own current index.
                    if (newPlaylist.isValidIndex(track))
                    {
                        newPlaylist.setCurrentIndex(track);
                    }
                }

                // The loaded playlist is always current
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist, or after the carry-over above, the service receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void refreshList()
    {
        // Installs or updates the adapter, scrolls to the row saved as listIndex and, if the
        // service is already connected, consumes the pending auto-play with the same rules as
        // onServiceConnected; without a service the auto-play waits for onServiceConnected.
        if (mRecyclerView == null)
        {
            return;
        }
        if (mRecyclerView.getAdapter() == null)
        {
            // The first call creates the adapter, passing this activity three times and the radio
            // row layout; later calls only swap its playlist.
            mRecyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173227));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null)
        {
            // listIndex is written by savePlaybackState and reads as 0 when never saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (mLayoutManager != null)
            {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // No explicit track and no pending auto-play means nothing to start.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlaylistPreferences()
    {
        // Private preferences holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
        // setRepeatMode.
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The stored PLAYLIST_MODE wins; without one, the playlist's, then the service's mode.
        String storedMode = getPlaylistPreferences().getString("PLAYLIST_MODE", null);
        // Enum.valueOf throws if the stored text is not a ShuffleMode name. Example: a stored
        // "SHUFFLE" gives SHUFFLE even when the playlist says SEQUENTIAL.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Asks the manager to load the JSON playlist file with the given maximum age; the outcome
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.action.LOAD", null, this, Radio173227_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173227_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        // Starts the manager's SAVE action for the same JSON file that loadPlaylist reads.
        final Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.action.SAVE", null, this, Radio173227_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173227_playlist.json");

        // Hand the playlist to the manager before it runs
        Radio173227_PlaylistManager.setCurrentPlaylist(playlist);
        // The receiver reads the same static slot back through getCurrentPlaylist after loads and
        // expansions.
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Puts an expander template into the manager's slot with the path, automatic expansion,
        // the current shuffle mode, repeat off and this class as owner, then sends the four
        // resource array ids and the file name. The intent is built on the application context.
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173227_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173227/radio_playlist_620622_614544_173227";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio173227_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173227_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173227_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173227_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173227_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173227_playlist.json");

        // Save after expanding
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both hide the
        // spinner shown below.
        startService(intent);

        // Show the in-process progress indicator (won't be drawn until the menu has been created)
        updateRefreshMenu();
    }

    private void updateRefreshMenu()
    {
        boolean startWhenReady;
        // With a live menu item the refresh action view is expanded now; otherwise the flag stays
        // true so onCreateOptionsMenu expands it later.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        mStartProgressWhenReady = startWhenReady;
    }

    private void hideRefreshAction()
    {
        // Collapses the action view if the item exists and cancels any deferred expansion, so a
        // later menu creation does not show the spinner.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        mStartProgressWhenReady = false;
    }

    /* =================================================================
     * MARK: ---- UI ----
     */

    private void showToast(String text)
    {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        Intent intent;

        // Routes control clicks by view id. Prev and next go through the service only when it
        // holds this playlist; otherwise they move the local playlist's cursor and redraw the
        // rows. Shuffle flips between SEQUENTIAL and SHUFFLE based on getPlaylistMode, and repeat
        // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view == null)
        {
            return;
        }

        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    // The play button first makes this playlist the service's, so play applies to
                    // this station even if the service held another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the index sent is 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    // Analytics event details
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaybackActive())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Any mode other than SEQUENTIAL counts as on, so a press turns it off.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // A null playlist or repeat mode counts as OFF, so the first press turns on
                // single-track repeat.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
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
                break;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Builds the row menu, encoding the action as the group id and the row position as the
        // item id, which onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share. The info entry needs a non-null track, and the ringtone entry also
        // needs telephony.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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
    public boolean onContextItemSelected(MenuItem item)
    {
        // Decodes the group id as the action and the item id as the playlist position. Groups 1 to
        // 3 pass the write-settings check and then the storage permission step, 4 shares, and 11
        // to 19 drive downloads, playback and the cache; any other group goes to the superclass.
        // Handled groups return true even when a guard skips the work.
        int itemId = item.getItemId();
        // An item id of -1 carries no position, so the superclass handles it.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // Track info
            if (playlist != null)
            {
                AudioItem track = playlist.getItem(itemId);
                if (track != null)
                {
                    // The fetch starts in onPrepareDialog for the waiting dialog, which reads
                    // pendingTrackItem.
                    pendingTrackItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId)
        {
            case 1:
                if (ringtoneAllowed)
                {
                    // With write-settings access the storage step follows directly; without it the
                    // settings screen comes first, and onActivityResult resumes the same request.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null)
                        {
                            String text = buildNowPlayingText(track);
                            // Example: a track with neither title nor URI gives "", so the share
                            // text becomes listening_to with the app name.
                            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor)) : text;
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:
                // Download and play
                if (playlist != null)
                {
                    // Builds a play PendingIntent for this row and hands it over together with the
                    // download request.
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.next(),
                        // so neither matches an earlier one. With flags 0 a matching PendingIntent
                        // would be reused with its old extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173227_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }
                        // A second PendingIntent, wrapping the manager's load intent for the same
                        // JSON file and using its own IdGenerator code, rides along in the play
                        // intent.
                        Intent loadIntent = Radio173227_PlaylistManager.createLoadIntent(this, "Radio173227_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends here with a toast and nothing is downloaded.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A connected cache service gets the download directly; otherwise
                        // AudioCacheService is started with the DOWNLOAD action, AUTOPLAY true and
                        // the play PendingIntent as an extra.
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        // Analytics event details
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;

            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream())
                    {
                        // Download only: same routing as above, with AUTOPLAY false and no play
                        // intent.
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                        downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            // Cancelling needs a connected cache service; without one the group still returns
            // true.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen row.
            case 14:
            case 15:
                playTrack(itemId);

                // Analytics event details
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause applies only when the row is the current track of the playlist the service
            // holds; auto-start is switched off first.
            case 16:
                // Pause the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                // Stop the current track
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            // Resets a track's saved progress: for the current track of the service's playlist the
            // service position is reset as well, while any other track needs a connected cache
            // service and only its cache record is reset. Rows are redrawn only if something
            // changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes through a connected cache service, otherwise through a DELETE intent to
            // AudioCacheService.
            case 19:
                // Delete the downloaded file
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                        startService(deleteIntent);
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
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a managed dialog is shown. For the info dialog it fills every section
        // from the fields; for the waiting dialog it starts the fetch that will replace it,
        // choosing a stream metadata task for live streams, an asset tag reader for bundled files,
        // and a remote tag reader otherwise.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Nothing is filled unless the dialog is flagged as showing and its view was inflated
            // in onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream and description sections follow one pattern: a non-empty
            // string shows heading, divider and text; anything else hides all three.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null)
                {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null)
                {
                    artistText.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null)
                {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null)
                {
                    albumText.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null)
                {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null)
                {
                    yearText.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (shoutcastHeading != null)
                {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null)
                {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null)
                {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved offset is applied through post, after the text has been laid out,
                    // and only when a description exists.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Restore the scroll position once laid out
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run()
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
                {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null)
                {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }

        if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // A null pending item, for example after a cancelled fetch, only posts the removal of
            // this waiting dialog.
            final AudioItem track = pendingTrackItem;
            if (track != null)
            {
                if (track.type.isLiveStream())
                {
                    // Live stream: fetch the stream metadata
                    if (isNewHtml(track.uri))
                    {
                        // Reassigned so it stays set while the task runs.
                        pendingTrackItem = track;
                        // The stream metadata result goes to showTrackInfo, which also records
                        // empty results in lastBadHtml.
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(track, info);
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    // A stream that came back empty last time is not fetched again; the dialog
                    // shows the item's own title and description at once.
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }

                pendingTrackItem = track;
                // Shared by the asset and remote tag tasks. It clears the fetch state, removes the
                // waiting dialog and fills the fields, using the tag title when non-empty and the
                // track title otherwise; a null result leaves album, artist and year null, which
                // hides those sections.
                TrackInfoListener tagsListener = new TrackInfoListener()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : track.title;
                        trackInfoAlbum = info != null ? info.album : null;
                        trackInfoArtist = info != null ? info.artist : null;
                        trackInfoYear = info != null ? info.year : null;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                };
                if (track.isAsset())
                {
                    // Read the tags from the bundled asset
                    MetadataTask assetTask = new MetadataTask(tagsListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // A missing asset still produces the dialog, with only the item's title
                        // and description, posted to uiHandler.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (uiHandler != null)
                        {
                            uiHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    setTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a live stream nor an asset has its tags read from its
                // URI.
                StreamInfoTask remoteTask = new StreamInfoTask(tagsListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            if (uiHandler != null)
            {
                uiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are created once per id and cached until removeDialog. The info view is
        // kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so the saved state records
                                // the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
                // Create dialog for track info wait
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the wait stops the task and removes the dialog, so the next request
                // builds it afresh; with no task running only the cancel itself dismisses it.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    /* ----------------------------------------------------------------
     * Refresh option on the navigation/title bar
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the options menu from XML
        MenuInflater inflater = getMenuInflater();
        // Keeps or removes the share and refresh items, then returns the superclass's
        // three-argument variant.
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareVisible the share item is pinned to the toolbar with the share icon; without
        // it the item is removed.
        if (shareVisible)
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

        // The refresh button is only shown for expandable playlists
        if (mNeedRefreshAction)
        {
            // refreshMenuItem belongs to this menu instance only; a spinner requested earlier is
            // expanded now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady)
            {
                updateRefreshMenu();
            }
        }
        else
        {
            // Without a refresh action the item is dropped and the field cleared, so
            // updateRefreshMenu defers instead of touching a stale item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handles toolbar items. Unhandled items, and repeat items chosen with no playlist, go to
        // the superclass.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding so that refreshList can scroll back
                // to it afterwards.
                savePlaybackState();
                expandPlaylist();

                // Analytics event details
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                String text = "";

                // Share text comes from the service while it is active, with the current item's
                // URI appended for remote tracks; otherwise from the playlist's current item via
                // buildNowPlayingText; otherwise from the app name. Example: an active remote
                // stream titled "Song" gives listening_to of "Song", then a space and the URI.
                if (audioService != null && audioService.isActive())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.goto_current_track:
                // Answers with a no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Menu-driven mode changes pass no message, so no toast appears.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onItemClick(int itemIndex)
    {
        // Negative indexes from the adapter are ignored.
        if (itemIndex < 0)
        {
            return;
        }

        playTrack(itemIndex);

        // Analytics event details
        buildEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int itemIndex)
    {
        // Makes itemIndex current, hands the playlist to the service with auto-start off, and
        // starts the play action. The adapter must return an item for the index and the service
        // reference must exist, or nothing is sent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) mRecyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing the title view reference makes refreshPlaybackUi rewrite the title for the
            // new track.
            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind, and onServiceConnected
            // redraws the controls; otherwise they are redrawn here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private static String buildEventName()
    {
        // Returns "radio_event".
        return EVENT_NAME_PREFIX.toLowerCase() + EVENT_NAME_SUFFIX;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service and the playlist, then persists it under REPEAT_MODE
        // with commit, which writes synchronously. A null or empty message shows no toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Applies the mode to this playlist and to the service's playlist object, then persists
        // PLAYLIST_MODE, which getPlaylistMode reads before either playlist.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void savePlaybackState()
    {
        // Saves the first fully visible row as listIndex (0 when no row is fully visible), plus
        // the playlist's player state name and current index; nothing is saved without a layout
        // manager.
        if (mLayoutManager != null)
        {
            // Save the current list position
            int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }

            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor state = settings.edit();
                if (state != null)
                {
                    state.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        state.putString("playerState", playlist.playerState.name());
                        state.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    state.commit();
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's records with files on
     * storage and, when the player is connected, with what is playing. Its activity field must be
     * set before execute. It returns whether any record changed, and onPostExecute redraws the
     * rows only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio173227 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both checks are read once per run, so they hold for every item in this pass.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Outside the current playlist the comparison item is AudioItem.empty(), so
                    // isCurrent is judged against an empty item.
                    final AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = activity.playlist.size();
                    // Cancellation is checked before each item, so cancel stops the pass between
                    // items.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            final boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached whose file is gone, or whose storage is
                                // unavailable, is unmarked.
                                if (cacheItem.cached)
                                {
                                    // Unmark the item as cached if the file is gone
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A finished download is marked cached if its file exists and
                                    // reset to NONE otherwise.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState existingState = cacheItem.state;
                                // Queued downloads resume only when downloading is allowed and the
                                // item is downloadable and not a live stream.
                                if (downloadAllowed && existingState == CacheItem.CacheState.QUEUED)
                                {
                                    // Resume the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((existingState == CacheItem.CacheState.PLAYING || existingState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent))
                                {
                                    // A record still saying playing or streaming for a track that
                                    // is not current is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record takes the live state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a player that is neither
                            // leaves it untouched.
                            if (isCurrentPlaylist && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player only the file checks run; a record needing no change
                    // moves to the next item through continue.
                    final int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isDownloaded(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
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
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object o)
        {
            Boolean result = (Boolean) o;
            // Cancelled runs, unchanged results or a missing list do nothing.
            if (!isCancelled() && result && activity.mRecyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Forwards stream metadata for one item to showTrackInfo. On errors -3 and -1 it records the
     * html as lastBadHtml; other codes are ignored.
     */
    static final class TrackInfoFetchListener implements StreamInfoTask2.DownloadListener
    {
        final Radio173227 radio;
        final AudioItem item;

        TrackInfoFetchListener(Radio173227 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackInfo) {
            radio.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String html, int errorCode) {
            switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            }
        }

    }

    /**
     * Fills the dialog fields from tag info for one item, with blanks when the info is null, then
     * clears the fetch state and shows the info dialog.
     */
    static final class TrackInfoLoadListener implements TrackInfoListener
    {
        final Radio173227 radio;
        final AudioItem item;

        TrackInfoLoadListener(Radio173227 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.resetTrackInfo();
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
            // Resets the scroll so the new info starts at the top.
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.dismissLoadingState();
            radio.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Shows the info dialog with only the item's title and description, all tag sections blank.
     */
    static final class ShowEmptyTrackInfoRunnable implements Runnable
    {
        final Radio173227 radio;
        final AudioItem item;

        ShowEmptyTrackInfoRunnable(Radio173227 activity, AudioItem audioItem) {
            radio = activity;
            item = audioItem;
        }

        @Override
        public final void run() {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.resetTrackInfo();
            radio.dismissLoadingState();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.updateTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the waiting dialog and reports the failure with a toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable
    {
        final Radio173227 radio;

        TrackInfoErrorRunnable(Radio173227 activity) {
            radio = activity;
        }

        @Override
        public final void run() {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }
}
