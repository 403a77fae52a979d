/*
 * Runs a radio station list screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService with play, pause, stop, previous and next controls.
 * Loading, expanding and saving the playlist are handed to Radio173208_PlaylistManager through
 * started-service intents, and its answers come back as local broadcasts that replace the
 * activity's playlist and pass it to the audio service. Service state, position and now-playing
 * text also arrive as local broadcasts and update the title, time text, seek bar and buttons,
 * while a self-reposting runnable ticks the time once a second during playback. The item context
 * menu opens a track info dialog filled by background lookups, shares a track, manages cached
 * downloads, and sets ringtones after a write-settings check followed by a storage permission
 * check. Services are bound and receivers registered in onStart, and both are released in onStop.
 */
package com.mivorio.dev614544.app620622;

import android.Manifest;
import android.app.Activity;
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
 * The activity is its own click listener for the transport buttons and for the adapter's row click
 * and context menu callbacks, so onClick, onItemClick and onCreateItemContextMenu all act on the
 * same playlist and audioService fields.
 */
@SuppressWarnings("deprecation")
public class Radio173208 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Action, broadcast and extra names are built from these prefixes. The broadcast strings must
     * equal the ones the audio service sends, because the IntentFilters built in onStart match on
     * the exact action string, and a mismatch means no update ever arrives.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev614544.app620622.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.extra.";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";

    /**
     * Answers from Radio173208_PlaylistManager after a load, expand or save request. onStart
     * registers playlistReceiver for all five, and PlaylistManagerReceiver tells them apart by
     * action.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.broadcast.ERROR";
    /**
     * Results of SetRingtoneService, which saveRingtoneFromItem starts; ringtoneReceiver listens
     * for both in onStart.
     */
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR = "com.mivorio.dev614544.app620622.SetRingtoneService.ERROR";

    /**
     * Ids for the managed dialogs. The onPrepareDialog step for DIALOG_GET_TRACK_INFO, the
     * progress dialog, starts the lookup. DIALOG_TRACK_INFO shows the result once showTrackInfo
     * has filled the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The first three codes serve both as storage permission request codes and as the selector in
     * requestAudioSave and onRequestPermissionsResult, mapping 1, 2 and 3 to ringtone,
     * notification and alarm. REQUEST_ALLOW_WRITE_SETTINGS is the request code for the system
     * write-settings screen and is checked in onActivityResult.
     */
    private static final int SYSTEM_RINGTONE_REQUEST = 1;
    private static final int SYSTEM_NOTIFICATION_REQUEST = 2;
    private static final int SYSTEM_ALARM_REQUEST = 3;
    private static final int REQUEST_ALLOW_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE_ID = 1;
    /**
     * Each context menu entry carries its group id from here and the track index as its item id,
     * so onContextItemSelected recovers both. onCreateItemContextMenu adds only the ringtone,
     * notification, alarm, share and track info groups. The other groups are still dispatched if a
     * menu item with that group reaches onContextItemSelected.
     */
    private static final int GROUP_NOTIFICATION_ID = 2;
    private static final int GROUP_ALARM_ID = 3;
    private static final int GROUP_SHARE_ID = 4;
    private static final int GROUP_TRACK_INFO_ID = 6;
    private static final int GROUP_PLAY_WHEN_CACHED_ID = 11;
    private static final int GROUP_DOWNLOAD_ID = 12;
    private static final int GROUP_CANCEL_ID = 13;
    private static final int GROUP_PLAY_ID = 14;
    private static final int GROUP_PLAY_FROM_CACHE_ID = 15;
    private static final int GROUP_PAUSE_ID = 16;
    private static final int GROUP_STOP_ID = 17;
    private static final int GROUP_RESET_ID = 18;
    private static final int GROUP_CLEAR_CACHE_ID = 19;

    //////// FIELDS ////////////////////////////////////////

    private static boolean sFirstRun = true;
    /**
     * Static, so one helper serves every instance; isParentReachable asks it with the key
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set by audioConnection from the binder's serviceRef and cleared in onDestroy. Almost every
     * method checks it for null because the service may not be bound yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. While it is null, the download, delete and play-when-cached requests
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Text shown in the track info dialog. showTrackInfo fills these and onPrepareDialog writes
     * them into trackInfoView. onSaveInstanceState and onCreate carry them across recreation, so a
     * dialog the system restores shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is running or about to run. It is non-null between the context menu
     * choice and showTrackInfo, and it is saved as "GettingTrackInfo" so a recreated activity can
     * restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned null or the empty info. hasNewHtml
     * compares against it so that stream is not queried again. It is volatile so that a write made
     * on one thread is seen on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It picks the
     * load path in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh options item. It stays null until onCreateOptionsMenu runs, or when refresh is
     * removed from the menu. showRefreshAction and hideRefreshAction expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress was asked for before the menu existed; onCreateOptionsMenu then
     * replays showRefreshAction. The value is saved across recreation.
     */
    private boolean progressOnReady;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog should show content; onPrepareDialog fills the dialog only
     * when this is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask2 serviceRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 marks a colour not read yet. onCreate loads the app accent colour once, and the value is
     * passed to AppInfo.getAppName for the share fallback text.
     */
    int defaultAccentColor = -1;
    /**
     * These hold a ringtone save request across the permission dialogs and the write-settings
     * screen; -1 in either means nothing is pending. Every dialog outcome, permission result and
     * finished save resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * applyToolbarColor replaces this when a body colour is passed or the toolbar theme resolves,
     * and themeColorDark is then derived from it.
     */
    private int themeColor = -536870913;
    private int themeColorDark = -536870913;
    /**
     * serviceBindRequested turns true as soon as bindService is called, and serviceBound only once
     * onServiceConnected runs. onStop unbinds when either is set, because bindService registers
     * the connection before it connects. onStart binds only when both are false, so it never binds
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These gate the context menu entries and their handlers. With these initial values, only the
     * share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility that the next blink tick applies; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so runnables posted by showTrackInfo and
     * onPrepareDialog run on that thread's looper.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Screen rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra on a fresh start. onServiceConnected or
     * refreshPlaylistView, whichever first has both a playlist and a service, plays it once and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the activity to AudioService and reconciles the two playlists on connect. If the
     * service has no playlist it takes ours; if it already holds the same playlist, ours is
     * replaced by its instance. Any pending autoplay request is then carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder passes the service through serviceRef, whose get() can return null, which
            // is why audioService is checked below.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            // Runs first so the title, time and buttons reflect whatever the service was already
            // playing before any playlist is handed over.
            updateNowPlaying();

            if ((audioService != null) &&
                    isPlayingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist loadedPlaylist = audioService.getPlaylist();
                // The service is idle with no list, so it gets ours with autostart off. It is then
                // ready to play but starts nothing until asked.
                if ((loadedPlaylist == null) ||
                        (loadedPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // The service already holds this playlist. Adopting its instance keeps the
                    // current index and player state shared, and the adapter is pointed at the
                    // same object so the rows show the service's state.
                    if (playlist.isSamePlaylist(loadedPlaylist))
                    {
                        playlist = loadedPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(loadedPlaylist);
                    }
                }

                // Autoplay may take over only when the service is stopped, or when it is paused on
                // a different playlist. Example: a service paused on this same playlist gives
                // false, so reopening the screen does not restart the paused track.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist);
                // An explicit track from the intent wins over the generic autoplay of track 0.
                // Both requests are cleared even when playing is not allowed, so
                // refreshPlaylistView does not try again.
                if (autoPlayTrack >= 0)
                {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag drops; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. Once connected, it selects the shared cache file and then loads and
     * merges the file named for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173208_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears serviceRequest together with the flag.
            serviceRequest = null;
        }
    };

    // Toggles the time view to make it blink.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run()
        {
            // A tick with no time view does nothing and leaves blinkVisible unchanged.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * One shared instance, so removeCallbacks(progressUpdater) in updateNowPlaying and onStop can
     * cancel a pending tick before a new one is posted.
     */
    private ProgressUpdater progressUpdater = new ProgressUpdater();

    /**
     * Each run reads the service position, shows it, and reposts itself after 1000 ms only while
     * the service is playing, so the chain ends by itself on pause or stop. With a seek bar the
     * runnable is posted on the seek bar, and without one on the time view; onStop removes it from
     * both.
     */
    private class ProgressUpdater implements Runnable
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // getPosition returns -1 when there is no position, and that is shown as
                    // "0:00" rather than formatted.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Delay for 1000 milliseconds.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    // The seek bar path has finished its tick, so the time-only path below must
                    // not run as well.
                    return;
                }

                int seekPosition = audioService.getPosition();
                if (seekPosition != -1)
                {
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // Delay for 1000 milliseconds.
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    }

    /**
     * Builds the share text for one item. Title "Song", artist "Band", no album and year "1999"
     * give "Song (Band, 1999)"; with all three present it reads "Song (Band, LP, 1999)". When
     * showUrl is true, the url follows after a space. With no title only the url is used, and with
     * neither the text is empty.
     */
    private String describeItem(final AudioItem selected)
    {
        String text = "";
        if (selected != null)
        {
            String trackTitle = selected.title;

            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String trackArtist = selected.artist;
                String trackAlbum = selected.album;
                String trackYear = selected.year;

                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);

                // The parenthesis is added only when at least one of artist, album or year is
                // present, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";

                    // Whichever parts are present join with ", " in artist, album, year order.
                    // Title "Song", album "LP" and year "1999" with no artist give "Song (LP,
                    // 1999)".
                    if (hasArtist)
                    {
                        trackTitle += trackArtist;
                        if (hasAlbum)
                        {
                            trackTitle += ", ";
                            trackTitle += trackAlbum;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", ";
                            trackTitle += trackYear;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            trackTitle += trackAlbum;
                            if (hasYear)
                            {
                                trackTitle += ", ";
                                trackTitle += trackYear;
                            }
                        }
                        else
                        {
                            if (hasYear)
                            {
                                trackTitle += trackYear;
                            }
                        }
                    }

                    trackTitle += ")";
                }

                // Remote items also carry their uri after a space. trackTitle is never empty here,
                // because the title check above passed.
                if (selected.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += selected.uri;
                }

                text = trackTitle;
            }
            else
            {
                // Without a title, the uri alone is used, whether the item is remote or not.
                if ((selected.uri != null) && (selected.uri.length() > 0))
                {
                    text = selected.uri;
                }
            }
        }

        // An empty text gives an empty result, so callers can use their own fallback.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * The request is stored first, because the explanation dialog and the system permission result
     * arrive later and read the pending values, not these parameters.
     */
    private void requestAudioSave(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // After an earlier refusal, the explanation dialog comes first. Only its OK button
            // makes the system request, using pendingRequestCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Cancel and any other button drop the pending request, so a
                                    // later result cannot save the wrong track.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio173208.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // The result reaches onRequestPermissionsResult with this request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // The permission is already held, so the save runs at once. Codes 1, 2 and 3 map to
            // ringtone, notification and alarm; any other code saves nothing. The pending values
            // are cleared in every case.
            switch (requestCode) {
                case SYSTEM_RINGTONE_REQUEST:
                    saveRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SYSTEM_NOTIFICATION_REQUEST:
                    saveRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SYSTEM_ALARM_REQUEST:
                    saveRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved "Radio173208_playlist.json", passing
     * maxAge unchanged as the max-age extra. The result arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver expands the resource list in the second
     * case.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.action.LOAD",
                null, this, Radio173208_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173208_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called with the lookup result from the listeners set up in onPrepareDialog. The task fields
     * are cleared at once, and the dialog work is posted to uiHandler so it runs on the handler's
     * thread, whatever thread the listener used.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds it afresh through onCreateDialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String trackShoutcast;

                    // TrackInfo2.empty() is compared by identity, so only that instance or null
                    // counts as no info. In that case only the item title is shown, and the stats
                    // section stays empty and hidden.
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
                    {
                        String eol = System.getProperty("line.separator");

                        // With a song title, the heading is the item title, a blank line, then the
                        // song. Item "Station" and song "Tune" give "Station", an empty line, then
                        // "Tune".
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + eol + eol + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero streamStatus reads as online. The listener, peak, maximum
                        // and bitrate lines follow, each on its own line through the platform line
                        // separator.
                        trackShoutcast = getString(trackInfo.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        trackShoutcast += eol + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners);

                        trackShoutcast += eol + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);

                        trackShoutcast += eol + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners);

                        trackShoutcast += eol + getString(R.string.metadata_bitrate,
                                trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackShoutcast = "";
                    }

                    trackInfoShoutcast = trackShoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; the
                    // description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the dialog only when it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the finished lookup: no task runs and no item waits for its info.
     */
    void clearTrackInfoState()
    {
        trackInfoTask = null;
        pendingItem = null;
    }

    /**
     * The track info views show the new info from the top.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * The track info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Writes the shuffle mode to both the activity's playlist and the service's playlist, which
     * may be different objects. It then persists the mode as PLAYLIST_MODE, which getPlaylistMode
     * reads first. The options menu handlers pass null to skip the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, and our playlist gets it directly; the
     * value is stored as REPEAT_MODE. A later load or expansion sets the playlist's repeat mode
     * back to OFF in PlaylistManagerReceiver.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which button was pressed. Dismissing
     * with back goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when playback is on and the service is playing this screen's playlist;
     * anything else shows Play. Each button is looked up when it is not cached yet.
     */
    private void updatePlayControls(boolean playing)
    {
        if (playing && isPlayingPlaylist())
        {
            // Switch Play button to Pause
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.GONE);

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.VISIBLE);
        }
        else
        {
            // Switch Pause button to Play
            if (playButton == null)
                playButton = (ImageButton)findViewById(R.id.play);
            if (playButton != null)
                playButton.setVisibility(View.VISIBLE);

            if (pauseButton == null)
                pauseButton = (ImageButton)findViewById(R.id.pause);
            if (pauseButton != null)
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when there is no cache service or no file name. Otherwise it checks on disk the path
     * that the cache service resolves for the name. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for any non-null url except the one stored in lastBadHtml. onPrepareDialog uses it to
     * skip a live-stream query that already came back empty.
     */
    private boolean hasNewHtml(String url)
    {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Write-settings access cannot be granted through the runtime permission dialog. After the
     * explanation dialog, the OK button opens the system screen for this package, and
     * onActivityResult resumes the save with the pending values kept here.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                                startActivityForResult(intent, REQUEST_ALLOW_WRITE_SETTINGS);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Brings the given playlist in line with the one loaded in the audio service.
    private void syncWithService(Playlist targetPlaylist)
    {
        if ((audioService != null) && (targetPlaylist != null))
        {
            Playlist loadedPlaylist = audioService.getPlaylist();

            if (loadedPlaylist != null)
            {
                Playlist.prepare();

                // The index needs mapping only when the service holds a different copy. If that
                // copy is not the same playlist at all, the method returns without touching the
                // service.
                if (!loadedPlaylist.isEqualTo(playlist))
                {
                    if (!loadedPlaylist.isSamePlaylist(targetPlaylist))
                        return;

                    // The service's own index is trusted when it still points at the service's
                    // current item. Otherwise the item is searched for in the target, first as an
                    // item and then by uri. Example: the service plays index 4 of the old copy,
                    // expansion added two entries above it, and indexOf finds it at 6.
                    int targetIndex = loadedPlaylist.getCurrentIndex();

                    if ((targetIndex == -1) ||
                            !AudioItem.areSame(loadedPlaylist.getItem(targetIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            targetIndex = targetPlaylist.indexOf(currentItem);
                            if (targetIndex == -1)
                                targetIndex = targetPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            targetIndex = -1;
                        }
                    }

                    // An index of -1 or out of range is skipped, so the target keeps its own
                    // current index.
                    if (targetPlaylist.isValidIndex(targetIndex))
                        targetPlaylist.setCurrentIndex(targetIndex);
                }

                // The target takes the service's player state so its rows show the right state.
                targetPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist; in that case the target is handed
            // over as it is.
            audioService.setPlaylist(targetPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast is reused and its text replaced, so a quick run of messages updates one toast
     * instead of queueing many.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means use the theme: the control colour of the toolbar theme becomes themeColor, and if
     * no toolbar theme resolves, the previous themeColor stays. The accent colour derived from it
     * goes to themeColorDark. The play, pause and stop icons and the title and time texts are then
     * tinted.
     */
    protected void applyToolbarColor(int bodyTextColor)
    {
        if (bodyTextColor == -1)
        {
            // Get the default color from the theme.
            int themeKey = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeKey != 0)
            {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeKey));
            }
        }
        else
        {
            themeColor = bodyTextColor;
        }

        themeColorDark = themeColor;

        int themeKey = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeKey != 0)
        {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeKey), themeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            // SRC_IN keeps the icon's shape and replaces its colour.
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(themeColor);

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null)
            time.setTextColor(themeColor);

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The checks run in this order: external storage mounted, a playlist, an item at a valid
     * index, not a live stream, and telephony for the ringtone type. Each failure shows a long
     * toast instead. On success, SetRingtoneService gets the item, the playlist folder and the
     * type, and reports back by broadcast.
     */
    private void saveRingtoneFromItem(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager types, and those are the only ones passed here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                        setRingtoneService.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneService.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneService.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneService);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The playlist's current index is set before the service receives the playlist, so the service
     * starts from the chosen row. recyclerView must exist, as it does after onCreate.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem selected = (adapter != null) ? adapter.getItem(index) : null;

        if ((selected != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updateNowPlaying set the title again, because it writes the
            // now-playing text only when titleView is null.
            titleView = null;

            // Without a binding, the same play intent is used to bind. onServiceConnected then
            // updates the screen, so updateNowPlaying is skipped here.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlaying();
        }
    }

    /**
     * statusText keeps the last title so onSaveInstanceState can store it and the audio receiver
     * can compare it against the no_track string.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int nameId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(nameId);
    }

    /**
     * Returns "radio_event", lower-casing "Radio" in the default locale.
     */
    private static String buildEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with path, modes and owner class, stores it as the manager's
     * current playlist, and then starts the EXPAND action naming the four resource arrays. The
     * shell is stored before startService so it is in place when the service runs. With
     * SAVE_AFTER_EXPANDING set, the manager is also asked to save the result. The answer arrives
     * as PLAYLIST_EXPANDED or a playlist error, and the refresh progress shows until then.
     */
    void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio173208_PlaylistManager.class);

        Playlist.PlaylistExpander newPlaylistBuilder = new Playlist.PlaylistExpander(this);
        newPlaylistBuilder.path = "Radio173208/radio_playlist_620622_614544_173208";
        newPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        newPlaylistBuilder.shuffleMode = getPlaylistMode();
        newPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        newPlaylistBuilder.ownerClassName = getClass().getName();

        Radio173208_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder.build());

        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio173208_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio173208_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio173208_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio173208_track_types);

        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173208_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise gives it the new playlist, then scrolls
     * to the row saved by savePlaybackState. With both a playlist and a service, it applies the
     * same autoplay rule as onServiceConnected. Without them, the requests are left for the
     * service connection.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio173208));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // No autoplay is wanted, so it returns before clearing anything.
                if (!autoPlayPending)
                    return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }

            // Reached after either branch, so an autoplay request is used up even when the service
            // state did not allow playing.
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, so the shuffle and repeat modes are shared with anything opening
     * the same name. getPreferences, by contrast, is private to this activity class and holds
     * listIndex and the playback state.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins, and valueOf throws IllegalArgumentException if the stored name matches
     * no constant. Without a saved mode, the playlist's mode is used, then the service's, then
     * SEQUENTIAL. Example: nothing saved, no playlist, and a service in SHUFFLE give SHUFFLE.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null)
            mode = Playlist.ShuffleMode.valueOf(savedMode);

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

    /**
     * Stores the first fully visible row, with NO_POSITION turned into 0, plus the playlist's
     * player state and current index. Nothing is written when there is no layout manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    /**
     * Most UI updates are gated on this, so the screen reacts only when the bound service is
     * playing this screen's playlist and not another list.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The time view is made visible again, because the blink may have stopped on its hidden phase.
     */
    private void stopBlinking()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below Build.VERSION_CODES.M this access is granted at install time, so only newer systems
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE gives false, and that
     * blocks and hides the ringtone choice.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows the refresh progress. If the menu does not
     * exist yet, progressOnReady tells onCreateOptionsMenu to do it later.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else
        {
            // Show the progress once the options menu has been created.
            pending = true;
        }
        progressOnReady = pending;
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressOnReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. The title is written only when
     * titleView is null, which happens after playTrack or onStop cleared it, so a title set by a
     * broadcast is not overwritten on every call.
     */
    private void updateNowPlaying()
    {
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.isActive())
            {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                setTimeText((seekPosition != -1) ?
                        TimeFormatter.format(seekPosition) : "0:00");

                // Removing any pending tick before posting keeps a single tick chain. Without the
                // removal, each call would start another chain and the time would update more than
                // once a second.
                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    // Delay for 1000 milliseconds.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Our playlist is set as the manager's current playlist just before the SAVE action is
     * started. onStop and the load broadcast handler call this.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.action.SAVE",
                null, this, Radio173208_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173208_playlist.json");
        Radio173208_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Blinking marks the paused state; the callbacks start it when the service reports Paused on
     * this playlist.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative indexes are ignored.
        if (index < 0)
            return;

        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The track index is stored as each entry's item id, and onContextItemSelected reads it back.
     * An invalid index adds nothing, so the menu stays empty. Track info is offered only for a
     * non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO_ID, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(GROUP_RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(GROUP_NOTIFICATION_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(GROUP_ALARM_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(GROUP_SHARE_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio173208_activity_title);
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

    /**
     * Only the return from the write-settings screen is handled. If access is now granted and both
     * pending values are set, requestAudioSave runs again and may still ask for the storage
     * permission. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_ALLOW_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                        requestAudioSave(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            switch (v.getId())
            {
                case R.id.play:
                    // Play hands our playlist to the service and starts at its current index, or
                    // at 0 with no playlist. Pause and stop need only a bound service.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", (playlist != null) ?
                                playlist.getCurrentIndex() : 0);
                        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 3);
                        startService(intent);

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    return;

                case R.id.prev:
                    // When the service is playing this playlist, the service moves to the previous
                    // track. Otherwise only the local current index moves, and the list is redrawn
                    // to show it.
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return;

                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    return;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistMode reports.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    return;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. A missing
                    // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
                    Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode)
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
            }
        }
    }

    /**
     * The item id is the track index set by onCreateItemContextMenu, and -1 goes straight to the
     * superclass. Every handled group returns true, even when its checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        if (track != -1)
        {
            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO_ID:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(track);
                        if (selected != null)
                        {
                            // The item waits in pendingItem; onPrepareDialog for the progress
                            // dialog starts the lookup for it.
                            pendingItem = selected;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_RINGTONE_ID:
                    if (ringtoneAllowed) {
                        // Write-settings access is checked first, and requestAudioSave then checks
                        // the storage permission, so a ringtone save can go through two permission
                        // steps.
                        if (canWriteSettings()) {
                            requestAudioSave(SYSTEM_RINGTONE_REQUEST, track);
                        } else {
                            requestWriteSettingsPermission(SYSTEM_RINGTONE_REQUEST, track);
                        }
                    }
                    break;

                case GROUP_NOTIFICATION_ID:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestAudioSave(SYSTEM_NOTIFICATION_REQUEST, track);
                        } else {
                            requestWriteSettingsPermission(SYSTEM_NOTIFICATION_REQUEST, track);
                        }
                    }
                    break;

                case GROUP_ALARM_ID:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestAudioSave(SYSTEM_ALARM_REQUEST, track);
                        } else {
                            requestWriteSettingsPermission(SYSTEM_ALARM_REQUEST, track);
                        }
                    }
                    break;

                case GROUP_SHARE_ID:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(track);
                            if (audioItem != null) {
                                // An empty description falls back to "listening to" with the app
                                // name.
                                String message = describeItem(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultAccentColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case GROUP_PLAY_WHEN_CACHED_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                            // The play intent is wrapped in a PendingIntent that fires when the
                            // download completes. Distinct request codes from IdGenerator keep
                            // this PendingIntent and the nested load one from matching earlier
                            // ones, because extras do not count when PendingIntents are compared.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent actionIntent = new Intent(ACTION_PREFIX + "PLAY",
                                    null, this, AudioService.class);
                            actionIntent.putExtra(EXTRA_PREFIX + "TRACK_INDEX", track);
                            actionIntent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                                actionIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", currentPlaylist.id);
                            // The play intent also carries the manager's action prefix and a
                            // pending intent built by createLoadIntent for the saved playlist
                            // file.
                            actionIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX",
                                    Radio173208_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                actionIntent.putExtra(EXTRA_PREFIX + "TITLE", title);

                            Intent loadIntent = Radio173208_PlaylistManager.createLoadIntent(this,
                                    "Radio173208_playlist.json");
                            actionIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent cacheDonePendingIntent = PendingIntent.getService(
                                    this, requestCode, actionIntent, 0);
                            // With a bound cache service, the download starts directly. Otherwise
                            // an intent to AudioCacheService carries the uri, the autoplay flag
                            // and the pending intent.
                            if (cacheDonePendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false, true, cacheDonePendingIntent);
                                } else {
                                    Intent svcIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra(EXTRA_PREFIX + "FROM_URI", audioItem.uri);
                                    svcIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY", true);
                                    svcIntent.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", cacheDonePendingIntent);
                                    startService(svcIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                case GROUP_DOWNLOAD_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        // The same path without autoplay; only downloadable items that are not
                        // live streams are fetched.
                        if ((audioItem != null) && (audioItem.isDownloadable()) && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_PREFIX + "FROM_URI", audioItem.uri);
                                intent.putExtra(EXTRA_PREFIX + "AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_CANCEL_ID:
                    // Cancelling needs the bound cache service, because there is no intent path
                    // for it here.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case GROUP_PLAY_ID:
                case GROUP_PLAY_FROM_CACHE_ID:
                    playTrack(track);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_PAUSE_ID:
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track, so a menu opened on another row does nothing.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case GROUP_STOP_ID:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case GROUP_RESET_ID:
                    // For the service's current track, the service resets its position and the
                    // cached progress goes to 0. For any other track, only the cached progress is
                    // reset, which needs the cache service. The list is redrawn only when
                    // something changed.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean playlistUpdated = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();

                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(track), 0);
                            }

                            playlistUpdated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                            playlistUpdated = true;
                        }

                        if (playlistUpdated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case GROUP_CLEAR_CACHE_ID:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_PREFIX + "FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        // Get the LocalBroadcastManager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173208_activity_title);

        // The controls stub is inflated with the radio controls layout, and the stub is hidden if
        // inflation gives nothing.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID, the inflated view keeps the id from its own layout.
            controls.setInflatedId(View.NO_ID);
            View inflated = controls.inflate();
            if (inflated == null)
                controls.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, because this line and several later calls use
        // recyclerView without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAccentColor == -1)
            defaultAccentColor = AppInfo.getAccentColor(this);

        boolean wasShowingTrackInfo;
        // Restores what onSaveInstanceState stored; the keys, including "LastBad7Html", must match
        // the ones used there.
        if (savedState != null)
        {
            wasShowingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = wasShowingTrackInfo;

            lastBadHtml = savedState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                // Dialog is automatically restored
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
            {
                setTitleText(statusText);
            }

            progressOnReady = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            wasShowingTrackInfo = false;
        }

        boolean fromNotification;
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // The autoplay track is read only on a fresh start, so recreation, for example after
            // rotation, does not play it again.
            if (savedState == null)
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // A fresh start that did not come from the notification plays track 0 once a playlist and
        // a service are both ready. Opening from the notification does not request track 0.
        autoPlayPending = (savedState == null) && !fromNotification;

        // When the manager is idle, an expandable list is loaded from the saved file and the
        // adapter waits for its broadcast, while a plain list is built from the resource arrays
        // and shown at once. When the manager is busy, its running job answers by broadcast; only
        // the flags are recomputed, and during an expansion the progress is shown.
        if (!Radio173208_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173208_track_types,
                    R.array.Radio173208_track_files);

            if (playlistExpandable)
            {
                // Enable the Refresh action.
                refreshNeeded = true;

                // If first time, load saved playlist and then expand when done.
                long maxLoadAge = (!this.showingTrackInfo && !wasShowingTrackInfo) ?
                        86400000L : 0L;
                // The max age is 86400000 (24 × 60 × 60 × 1000) normally, and 0 when the track
                // info dialog was showing before recreation.
                loadPlaylist(maxLoadAge);

                // Wait until playlist is loaded before creating adapter
            }
            else
            {
                Playlist.PlaylistExpander newPlaylistBuilder = new Playlist.PlaylistExpander(this);
                newPlaylistBuilder.path = "Radio173208/radio_playlist_620622_614544_173208";

                newPlaylistBuilder = newPlaylistBuilder.fromResources(this, R.array.Radio173208_track_files,
                        R.array.Radio173208_track_titles,
                        R.array.Radio173208_track_descriptions, R.array.Radio173208_track_types);

                newPlaylistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                newPlaylistBuilder.shuffleMode = getPlaylistMode();
                newPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                newPlaylistBuilder.ownerClassName = getClass().getName();

                playlist = newPlaylistBuilder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio173208_track_types, R.array.Radio173208_track_files);
            }

            if (Radio173208_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // The hardware volume keys then change the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies others.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and then prepared each time they are shown;
     * removeDialog forces a new creation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    // Closing the dialog either way clears showingTrackInfo, so it
                                    // is saved as false and a recreated activity does not refill
                                    // it.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so its next showing starts a fresh lookup.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }

        return super.onCreateDialog(id);
    }

    /**
     * When enabled, share is pinned as an action. Refresh stays only when refreshNeeded is set; it
     * then becomes refreshMenuItem, and any postponed progress is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressOnReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * When the delayed ad load fires, the content ad is loaded again into the same container.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled so its result is not delivered after the activity is gone, and the
     * service reference is dropped along with it.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is saved before expansion replaces the playlist, so
                // refreshPlaylistView can return to it.
                savePlaybackState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();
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

            case R.id.share:
                {
                    String text = "";
                    // With an active service, its now-playing text is preferred unless it is empty
                    // or equal to the no_track string, and a remote item's uri follows after a
                    // space. Otherwise the current playlist row is described. An empty result
                    // falls back to "listening to" with the app name.
                    if ((audioService != null) && audioService.isActive())
                    {
                        String trackTitle = audioService.getNowPlayingText();

                        if ((trackTitle != null) && (trackTitle.length() > 0) &&
                                !trackTitle.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, trackTitle);
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if ((audioItem != null) && audioItem.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += audioItem.uri;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        text = describeItem(playlist.getCurrentItem());
                    }

                    if (text.length() == 0)
                        text = getString(R.string.listening_to,
                                AppInfo.getAppName(this, defaultAccentColor));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;
                }
                break;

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
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        // Items not handled here go to the superclass.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Saving here, rather than in onStop, writes the scroll row and playback state each time the
     * screen loses the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The five sections (artist, album, year, stream stats and description) follow one
                // rule. Heading, divider line and text are visible only when the text is
                // non-empty; otherwise all three are GONE.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView info = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (info != null)
                    {
                        // An empty or missing title shows the track_has_no_title string.
                        info.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View textHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View textLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (textHeading != null)
                            textHeading.setVisibility(View.VISIBLE);

                        if (textLine != null)
                            textLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (textHeading != null)
                            textHeading.setVisibility(View.GONE);

                        if (textLine != null)
                            textLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    textHeading = trackInfoView.findViewById(R.id.album_heading);
                    textLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (textHeading != null)
                            textHeading.setVisibility(View.VISIBLE);

                        if (textLine != null)
                            textLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (textHeading != null)
                            textHeading.setVisibility(View.GONE);

                        if (textLine != null)
                            textLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    textHeading = trackInfoView.findViewById(R.id.year_heading);
                    textLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (textHeading != null)
                            textHeading.setVisibility(View.VISIBLE);

                        if (textLine != null)
                            textLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (textHeading != null)
                            textHeading.setVisibility(View.GONE);

                        if (textLine != null)
                            textLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (textHeading != null)
                            textHeading.setVisibility(View.VISIBLE);

                        if (textLine != null)
                            textLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (textHeading != null)
                            textHeading.setVisibility(View.GONE);

                        if (textLine != null)
                            textLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    textHeading = trackInfoView.findViewById(R.id.description_heading);
                    textLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (textHeading != null)
                            textHeading.setVisibility(View.VISIBLE);

                        if (textLine != null)
                            textLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the new text is laid out; the
                                // saved offset is restored only when there is a description.
                                scrollView.post(new Runnable() {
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
                        if (textHeading != null)
                            textHeading.setVisibility(View.GONE);

                        if (textLine != null)
                            textLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                {
                    final AudioItem audioItem = pendingItem;
                    if (audioItem != null)
                    {
                        // Live streams are queried with StreamInfoTask2 unless the uri already
                        // gave an empty result. Such a uri gets the empty info at once, so only
                        // the title is shown.
                        if (audioItem.type.isLiveStream())
                        {
                            if (hasNewHtml(audioItem.uri))
                            {
                                pendingItem = audioItem;

                                TrackInfoTask.Listener songDataChangedListener = new TrackInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(TrackInfo2 trackInfo)
                                    {
                                        // A null or empty answer records the uri in lastBadHtml
                                        // before the dialog shows, so the next request for that
                                        // uri skips the query.
                                        if ((trackInfo == null) || (trackInfo == TrackInfo2.empty()))
                                            lastBadHtml = audioItem.uri;
                                        showTrackInfo(audioItem, trackInfo);
                                    }
                                };

                                StreamInfoTask2 streamInfoTask = new StreamInfoTask2(songDataChangedListener);
                                trackInfoTask = streamInfoTask;
                                streamInfoTask.execute(new String[]{audioItem.uri});
                                return;
                            }

                            showTrackInfo(audioItem, TrackInfo2.empty());
                            return;
                        }

                        pendingItem = audioItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo)
                            {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        // Asset items are opened from the app's assets at folder/uri, or at uri
                        // alone when there is no folder, and the metadata task reads the file
                        // descriptor. Other items go to StreamInfoTask by uri.
                        if (audioItem.isAsset())
                        {
                            MetadataTask metadataTask = new MetadataTask(listener);
                            trackInfoTask = metadataTask;
                            try
                            {
                                // Get asset info
                                String url = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
                                metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                                return;
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the dialog still shows the item
                                // with no info, posted to the handler's thread.
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingItem = null;

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                                return;
                            }
                        }

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }

                    // With no pending item, the progress dialog is removed in a posted runnable,
                    // so the removal runs after this prepare call returns.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The track to save comes from pendingTrackIndex, not from the result. grantResults can be
     * empty when the request was interrupted, which counts as a refusal. The pending values are
     * cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SYSTEM_RINGTONE_REQUEST: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SYSTEM_NOTIFICATION_REQUEST: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SYSTEM_ALARM_REQUEST: {
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    saveRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable lists react here. The manager's stored status picks the next step: EXPANDED
     * starts a new expansion, and SAVED starts a load with the same max age onCreate normally
     * uses. Any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio173208_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set when the activity is being recreated for a configuration change; onPause sets it back to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here are the ones onCreate reads. The dialog's scroll offset is read from its view
     * and written only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingItem);

        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Binds only once per start, using the START action with the player type as the bind
        // intent.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent(ACTION_PREFIX + "START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when missing. onStop unregisters and clears
        // them, so each start registers a fresh set. LocalBroadcastManager delivers only
        // broadcasts sent within this process.
        if (audioServiceReceiver == null)
        {
            // Setup broadcast filters
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            // Setup broadcast filters
            IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
            filter.addAction(BROADCAST_RINGTONE_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            // Setup broadcast filters
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Update transport controls
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on leaving the screen, unless the manager is already
        // saving.
        if (playlistExpandable && !Radio173208_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when only a request is pending also drops a connection that has not connected
        // yet. Both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The progress runnable may be pending on either view, so it is removed from both, and
        // blinking stops too.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        stopBlinking();

        // The cached views are dropped so the next lookups find the current ones. The refresh
        // progress is hidden because the playlist receiver that would end it is now unregistered.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A backgroundColor of -1 leaves the controls' background as it is. A bodyTextColor of -1 makes
     * applyToolbarColor use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor)
    {
        if (backgroundColor != -1)
        {
            this.toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColor(bodyTextColor);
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

    /**
     * Registered in onStart for the ringtone set and ringtone error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action))
            {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Replaces the screen's playlist with the manager's result and keeps the service in step with
     * it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action))
            {
                // Computed before playlist changes: the new list goes to the service only if the
                // service has none or holds the same playlist as the old one. A different list
                // that the service is playing is left alone.
                boolean playNewList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio173208_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // A loaded list always starts with repeat OFF and the saved shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();
                    // A loaded list is saved back right away. The expanded branch below does not
                    // save, because expandPlaylist always sets SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if ((audioService != null) && isPlayingPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action))
            {
                // There was nothing saved to load, so the resource list is expanded instead.
                expandPlaylist();
            }
            else if (BROADCAST_PLAYLIST_EXPANDED.equals(action))
            {
                boolean playNewList = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loadedPlaylist = Radio173208_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshPlaylistView();

                    if (playNewList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Hidden even when the manager returned no playlist, so the progress never stays
                // on.
                hideRefreshAction();
            }
            else if (BROADCAST_PLAYLIST_SAVED.equals(action))
            {
            }
            else if (BROADCAST_PLAYLIST_ERROR.equals(action))
            {
                String statusName = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws if the status name matches no PlaylistStatus constant. Only
                    // an expansion error changes the screen, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra(EXTRA_STATE);
                intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the title and the Pause button and resets the progress,
                    // because a new track is starting.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayControls(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;

                    // Stopped resets the progress, shows Play and clears the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing goes through updateNowPlaying, which restarts the once-a-second time
                    // updates.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The rows are redrawn after every state change so each row can show the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (BROADCAST_POSITION_CHANGED.equals(action))
            {
                // Update the position when seeking.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0 and is shown formatted.
                    int seekPosition = intent.getIntExtra(EXTRA_PREFIX + "SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra(EXTRA_PREFIX + "SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Empty text becomes the no_track string. Non-empty text that arrives while the
                // service is stopped becomes empty unless the title shows no_track, matching the
                // Stopped branch above.
                String text = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                if ((text == null) || (text.length() == 0))
                    text = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTitleText(text);
            }
            else if (BROADCAST_TRACK_CHANGED.equals(action))
            {
            }
            else if (BROADCAST_ERROR.equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                if (message != null)
                    setTitleText(message);
            }
        }
    }

    // Brings the cache state of the playlist's tracks up to date.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads everything through it.
         */
        Radio173208 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null))
            {
                // Read once per pass, not once per item.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item, and the samePlaylist checks below also keep isCurrent from
                    // counting.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Cancellation is checked before each item, so a cancel stops the loop early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.matches(currentItem);
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A flagged cached entry whose file is gone, or whose storage is
                            // unavailable, is unflagged. A DOWNLOADED entry that is not yet
                            // flagged becomes cached if its file exists; otherwise its state drops
                            // to NONE.
                            if (cacheItem.cached)
                            {
                                if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setCached(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // Queued entries start downloading when downloads are allowed. An
                            // entry marked PLAYING or STREAMING that is not the service's current
                            // item on this list is set to STOPPED.
                            if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                            {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING))
                                    && (!samePlaylist || !isCurrent))
                            {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's state follows the service: STREAMING or PLAYING while
                        // playing, and PAUSED while paused. Any other service state leaves the
                        // item untouched.
                        if (samePlaylist && isCurrent)
                        {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newStatus = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newStatus = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;

                                newStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(url, newStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a service, only the cached flags and DOWNLOADED states are checked
                    // against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null)
                            continue;

                        String url = audioItem.uri;
                        if (activity.audioCacheService.isDownloaded(url))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached)
                            {
                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setCached(url, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setCached(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // changed tells onPostExecute whether the list needs redrawing.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Redraws the list only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
