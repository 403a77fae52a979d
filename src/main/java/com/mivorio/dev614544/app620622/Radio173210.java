/*
 * An Android screen that lists a radio playlist, binds to the audio service to play it, and keeps
 * play, pause, stop, title and time controls in step with the service's local broadcasts. onCreate
 * either builds the playlist straight from resource arrays or asks the playlist manager service to
 * load its saved JSON file; the manager's LOADED and EXPANDED broadcasts then hand the result back
 * through its static current playlist. onStart binds the service and registers the receivers, and
 * onStop unbinds and unregisters them, so the service fields are only live between those calls.
 * Context menu actions set sounds through a write-settings and storage permission chain, share
 * text, drive cache downloads, or fetch track info shown through managed dialogs 3 (progress) and
 * 2 (result).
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

public class Radio173210 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * under the "material" key can be reached.
     */
    private static MivorioActivity.ActivityHelper sHelper = new MivorioActivity.ActivityHelper();

    /**
     * Last background colour from onToolbarSwatchReady other than -1; it is painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText so the title survives recreation, and is compared with the no_track string when a
     * stop decides whether to blank the title.
     */
    private String statusText;
    /**
     * Set by audioServiceConnection and nulled in onDestroy. Clicks and broadcasts can arrive
     * before the bind completes, so nearly every playback action checks it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver is registered with broadcastManager in onStart only while its field is null,
     * and unregistered and nulled in onStop, so none is registered twice across a start.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    /**
     * When this is null, the cache actions of the context menu fall back to sending intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running sync does not keep going after the screen is
     * hidden.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is reset to 0 whenever new info arrives and saved
     * as TrackInfoScrollY while the dialog shows.
     */
    int trackInfoScroll;
    /**
     * The trackInfo strings are the rows of dialog 2, filled by setTrackInfo and saved in the
     * instance state; a null or empty value hides its row with heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value means a lookup is under way. It is
     * parcelled as GettingTrackInfo so it survives recreation.
     */
    AudioItem infoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the screen is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup gave no data, saved as LastBad7Html. isNewBadHtml
     * compares against it so the same stream is not queried again straight after a failure.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist the manager service must expand; then the
     * playlist is loaded, refreshed and saved through the manager instead of built in place.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. The first point where both
     * service and playlist exist plays track 0 at most once and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, null until the menu is built or when the menu drops it; startRefreshSpin
     * records a request in progressPending while it is null.
     */
    private MenuItem refreshItem;
    /**
     * Holds a requested refresh spin until onCreateOptionsMenu finds the refresh item; saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; only expandable playlists set it.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to show; the dialog's OK button and cancel clear it, and it
     * decides the playlist reload age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own playlist. It is replaced by the manager's playlist on LOADED and EXPANDED,
     * and may become the service's instance in onServiceConnected.
     */
    private Playlist playlist;
    private MetadataTask2 playlistListener;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet read; onCreate fills it with the app accent colour, and it is passed to
     * AppInfo.getAppName for the share fallback text.
     */
    int defaultColor = -1;
    /**
     * Sound request (1 ringtone, 2 notification, 3 alarm) and track waiting on a permission
     * answer; -1 means none, and each end of the permission chain resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Start values kept until applyColorTheme overwrites them.
     */
    private int controlColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceConnected when the callback
     * arrives. onStart binds only while both are false, and onStop unbinds when either is true, so
     * there is one binding at a time.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate both the context menu entries and their handlers; as initialised here only
     * sharing is offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flipped on each blink tick; a tick shows the time text when it is true and hides it when it
     * is false.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is built, so its posts run on that thread's looper; it is used to
     * switch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track from the AutoPlayTrack extra on a fresh launch; -1 means none. It takes priority over
     * autoPlayPending and is used at most once.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service) {
            audioService = ((AudioService)((ServiceBinder)service).serviceRef.get());

            serviceConnected = true;

            // Brings the controls up to date with whatever the service was already doing before
            // this bind, such as a track playing from an earlier visit.
            refreshPlaybackUi();

            // A service paused on this playlist starts the same time blink a Paused broadcast
            // would.
            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlinking();
            }

            // A non-empty service list that is the same playlist replaces the screen's instance,
            // so both share one current index and state; an empty or missing service list gets the
            // screen's playlist instead. A different non-empty playlist is left playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist playingList = audioService.getPlaylist();
                if ((playingList != null) && (playingList.size() != 0)) {
                    if (playlist.isSamePlaylist(playingList)) {
                        playlist = playingList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Auto play only takes a stopped service or one paused on another playlist.
                // Example: a service paused on this same playlist gives canAutoPlay false, so its
                // paused track is not interrupted.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = (audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist));
                // An explicit track index wins over plain auto play, and both flags are cleared
                // even when playing is refused, so auto play is tried once per launch.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder service)
        {
            cacheService = ((AudioCacheService)((ServiceBinder)service).serviceRef.get());

            cacheServiceBound = true;
            // The service switches to the shared cache file first, then merges this screen's own
            // cache file into it.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio173210_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            // A lost cache connection also drops playlistListener.
            cacheServiceBound = false;
            playlistListener = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Ticks before the time view has been found do nothing.
            if (timeText != null) {
                if (blinkVisible)
                    timeText.setVisibility(View.VISIBLE);
                else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        } } );

    /**
     * Reschedules itself every second only while the service is playing, so a pause or stop ends
     * the chain without removing it; onStop removes it from both views it may be posted on.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition gives -1 when there is no position; the time then shows 0:00,
                    // and ProgressBar clamps the -1 progress to 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // With a seek bar the next tick is posted on it, otherwise on the time
                        // view below.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                    timeText.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * The excerpt is the title with any non-empty artist, album and year in brackets, joined by ",
     * ". For example, "Song", artist "A", year "1999" gives "Song (A, 1999)", and album "B" alone
     * gives "Song (B)". Remote items get " " and the URI appended. With no title, the URI alone is
     * used, and with no track the excerpt is empty. An empty excerpt gives "", so callers can use
     * their own fallback.
     */
    private String buildListeningText(AudioItem track)
    {
        String excerpt = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);

                boolean hasAlbum = (album != null) && (album.length() > 0);

                boolean hasYear = (year != null) && (year.length() > 0);

                if ((hasArtist) || (hasAlbum) || (hasYear))
                {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear)
                            details = details + ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    } else {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }

                    title = details + ")";
                }

                if (track.isRemote())
                {
                    // The title is non-empty here, so a remote item reads as title, space, URI;
                    // example: title "Song (A)" and URI u give "Song (A) u".
                    excerpt = (title.length() > 0 ? title + " " : title) + track.uri;
                } else {
                    excerpt = title;
                }
            } else if ((track.uri != null) && (track.uri.length() > 0)) {
                excerpt = track.uri;
            }
        }
        return (excerpt.length() > 0) ? getString(R.string.listening_to, excerpt) : "";
    }

    /**
     * Storage step of the sound chain, reached once write-settings is allowed. It records the
     * request, then asks for external storage write permission or, when that is already held, sets
     * the sound at once; onRequestPermissionsResult finishes a request with the stored track.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale should be shown, a dialog comes first. Its positive button sends the
            // request with the stored code, and any other answer drops it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio173210.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }
                , new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed, so the request goes out directly and its answer returns under
            // the same code.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types, the only
        // types soundTypeName accepts. Any other code does nothing.
        switch (requestCode) {
            case 1:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is complete, so the pending values are cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAgeMillis as
     * the allowed file age; PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts
     * for this playlist.
     */
    private void refreshPlaylistFile(long maxAgeMillis)
    {
        Intent loadIntent = new Intent("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.action.LOAD", null, this, Radio173210_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173210_playlist.json");

        loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Called by a lookup listener with its result. It clears the lookup state at once and posts
     * the dialog switch, so on the handler's thread dialog 3 is removed, the info fields are
     * filled, the scroll reset to the top and dialog 2 shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        infoItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScroll = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Forgets the finished lookup: no task runs and no item waits for its info.
     */
    void clearTrackInfoState() {
        infoTask = null;
        infoItem = null;
    }

    /**
     * The track info views show the new info from the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScroll = 0;
    }

    /**
     * The track info dialog is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Writes the mode to the screen's playlist, to the service's playlist (which may be another
     * instance) and to the shared preferences, where getShuffleMode finds it next time. A null or
     * empty message shows no toast, which is how the options menu calls it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // getShuffleMode call.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same steps as setShuffleMode, except the service receives the mode through its own
     * setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * TrackInfo2.empty() is compared by reference as a sentinel for "no data". A song title is
     * added under the item title after a blank line, so "Station" and "Song" become
     * "Station\n\nSong". Artist, album and year are always set to "", so onPrepareDialog hides
     * those rows.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        String shoutcast;
        if ((info != null) && (info != TrackInfo2.empty()))
        {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            // Five lines: online or offline by whether streamStatus is non-zero, current and
            // unique listeners, peak listeners, max listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or an outside tap reaches cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Play and pause are never both shown. Pause shows only when playback started and the service
     * plays this activity's playlist. The hidden button is GONE, so it takes no space.
     */
    private void updatePlayPauseButtons(boolean playbackStarted)
    {
        boolean showPause = (playbackStarted) && (isPlayingPlaylist());

        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileValid(String fileName)
    {
        // True only with a cache service present and a non-empty file name whose resolved path
        // exists on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getFilePath(fileName)).exists());
    }

    private boolean isNewBadHtml(String url) {
        // True for a non-null URL other than the last failed stream. Example: after a lookup of
        // stream u gave no data, a second request for u shows empty info at once instead of
        // querying again.
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * The positive button opens the system write-settings screen for this package
     * with request 50. Any other button or a cancel drops the pending request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        // First step of the sound chain: the request and track are stored so onActivityResult can
        // continue with them after the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }
        , new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the current position and state when the service still plays the same playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist originalPlaylist = audioService.getPlaylist();
            if (originalPlaylist != null) {
                Playlist.prepare();
                // When the service list equals the screen's current playlist, no index is
                // realigned. When the service holds a different playlist altogether, the method
                // returns and leaves the service alone.
                if (!originalPlaylist.isEqualTo(playlist)) {
                    if (!originalPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is trusted only if it still points at the
                    // service's current item; otherwise the playing item is searched in the new
                    // list by item, then by URI. Example: the playing item sitting at 5 in the new
                    // list gives index 5.
                    int loadedIndex = originalPlaylist.getCurrentIndex();
                    if ((loadedIndex == -1) || (!AudioItem.areSame(originalPlaylist.getItem(loadedIndex), audioService.getCurrentItem())))
                    {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            loadedIndex = newPlaylist.indexOf(playingTrack);
                            if (loadedIndex == -1) {
                                loadedIndex = newPlaylist.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            loadedIndex = -1;
                        }
                    }
                    // A not-found index (-1) leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(loadedIndex)) {
                        newPlaylist.setCurrentIndex(loadedIndex);
                    }
                }
                // The new list takes over the service's playback state before replacing the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            // This also runs when the service had no list, giving it the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null) {
                // One toast is reused, so quick messages replace each other instead of queuing.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means use the theme: the control colour then comes from the toolbar theme and stays as it
     * was when that theme attribute has no resource. The accent colour is derived from the same
     * theme with the control colour as its fallback, and the play, pause and stop icons and the
     * title and time texts are tinted.
     */
    private void applyColorTheme(int themeColor)
    {
        if (themeColor == -1) {
            int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (id != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, id));
                this.controlColor = themeColor;
            }
        } else {
            this.controlColor = themeColor;
        }

        this.accentColor = this.controlColor;
        int id = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, id), this.controlColor);
        }

        ImageView iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) {
            // SRC_IN keeps each icon's shape and alpha and replaces its colour with the control
            // colour.
            iconView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        iconView = (ImageView)findViewById(R.id.stop);
        if (iconView != null) {
            iconView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of the sound chain. It checks in order that external storage is mounted, a
     * playlist exists, the index is valid, the item is not a live stream and, for ringtones, that
     * the device has telephony; each failed check shows a long toast and stops. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // soundType is one of the three types callers pass, so soundTypeName finds
                        // a name here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);

                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", soundType);

                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use and keeps it; a layout without it makes the call do
     * nothing.
     */
    private void setTimeText(String newText)
    {
        if (timeText == null) {
            timeText = ((TextView)findViewById(R.id.time_current));
        }

        if (timeText != null)
            timeText.setText(newText);
    }

    /**
     * Sets the index on the screen's playlist first. Only when the adapter has an item there and
     * the service is bound does it hand the playlist to the service and start the play action with
     * that index.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (((adapter != null ? adapter.getItem(position) : null) != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing titleText makes refreshPlaybackUi fetch the now-playing text again, since
            // it only sets the title while titleText is null.
            titleText = null;
            // Not connected yet: the same intent binds the service, and onServiceConnected
            // refreshes the controls when it arrives.
            if (!serviceConnected) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String newTitle)
    {
        statusText = newTitle;
        if (titleText == null) {
            titleText = ((TextView)findViewById(R.id.track_title));
        }

        if (titleText != null)
            titleText.setText(newTitle);
    }

    /**
     * Only the ringtone, notification and alarm types have names. Anything else throws
     * IllegalArgumentException, even inside a toast message.
     */
    private String soundTypeName(int soundType) {
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist description, publishes it as the manager's current playlist, and
     * sends the resource array ids so the manager can expand the tracks and save them to the JSON
     * file. The spinner starts now; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist()
    {
        Intent expanderIntent = new Intent("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173210_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173210/radio_playlist_620622_614544_173210";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        // Repeat starts OFF on every expansion, while shuffle follows the saved preference.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio173210_PlaylistManager.setCurrentPlaylist(expander.build());

        expanderIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173210_track_files);

        expanderIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173210_track_titles);

        expanderIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173210_track_descriptions);

        expanderIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173210_track_types);

        expanderIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173210_playlist.json");

        expanderIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expanderIntent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. The list scrolls to the
     * listIndex saved by savePlaybackState, and pending auto play is honoured here when the
     * service is already bound; otherwise onServiceConnected does it.
     */
    private void setupPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173210));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            int position = sharedPrefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        if ((playlist != null) && (audioService != null)) {
            // Same rule as onServiceConnected: auto play only takes a stopped service or one
            // paused on another playlist.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // No pending auto play, so autoPlayPending is left as it is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // Fixed name, so unlike getPreferences it is shared across activities; it holds the
        // shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the saved PLAYLIST_MODE, then the playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws on a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Saves the first fully visible row (0 when none is) and, with a playlist, its player state
     * and current index into this screen's own preferences; without a layout manager nothing is
     * saved.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", position);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());

                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist()
    {
        // True only when the service is bound and holds the same playlist as this screen;
        // broadcasts and controls use it to ignore another screen's playback.
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Ends the blink and forces the time visible, since the blink may have stopped on a hidden
     * tick.
     */
    private void stopBlinking()
    {
        if ((blinkController != null) && (timeText != null)) {
            blinkController.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); older releases are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service. PHONE_TYPE_NONE means no
     * telephony, and then the ringtone option is hidden and refused.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService("phone");
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh action view shows the spinner; while no menu item exists,
     * progressPending keeps the request for onCreateOptionsMenu.
     */
    private void startRefreshSpin()
    {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    private void resetProgress()
    {
        if (seekBar == null) {
            seekBar = ((SeekBar)findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshSpin()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressPending = false;
    }

    /**
     * Acts only while the service plays this playlist. An active service gets its position shown
     * and, if playing, the one-second updater restarted; an inactive one shows 0:00. The play and
     * pause buttons follow isPlaying either way.
     */
    private void refreshPlaybackUi()
    {
        if ((audioService != null) && (isPlayingPlaylist()))
        {
            if (audioService.isActive())
            {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int playPosition = audioService.getPosition();
                setTimeText(playPosition != -1 ? TimeFormatter.format(playPosition) : "0:00");

                if ((audioService.isPlaying()) && (timeText != null))
                {
                    // Removing first keeps a single updater chain; without it each refresh would
                    // add another once-a-second loop.
                    timeText.removeCallbacks(progressUpdater);
                    timeText.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to save the playlist to the JSON file; the playlist travels through the
     * manager's static current playlist, not the intent, so it is set before the service starts.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.action.SAVE", null, this, Radio173210_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173210_playlist.json");

        Radio173210_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void startBlinking()
    {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Negative indexes are ignored, so only real track positions start playback.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids carry the action and item ids the track index, which onContextItemSelected reads
     * back. Track info (group 6) needs a real item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneEnabled) && (hasPhoneService())) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Resource title used as this screen's analytics label.
        return getString(R.string.Radio173210_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() { return sHelper.isReachable(this, "material"); }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen. If writing is now allowed, the stored
     * request continues into setSoundWithPermission; otherwise it is dropped. Every result also
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the screen's playlist to the service and starts at its current index, or 0
     * without a playlist. Prev and next go through the service only while it plays this playlist;
     * otherwise they just move the local index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);

                    playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode through
                // getShuffleMode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat: {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; no playlist or no
                // mode counts as OFF.
                Playlist.RepeatMode repeat = (playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
            default:
                break;
        }
    }

    /**
     * The item id is the track index and the group the action. Groups 1 to 3 start the sound
     * chain, asking for write-settings first when needed; 4 shares the track; 6 starts the info
     * lookup; 11 to 19 handle cache and playback actions. An index of -1 goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                Intent intent = null;
                boolean positionReset = false;
                // break groups leaves the outer switch and reaches the final return true, while a
                // plain break inside the inner switch reaches the analytics calls after it.
                groups:
                switch (group) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, trackIndex);
                                return true;
                            }
                            showWriteSettingsDialog(1, trackIndex);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, trackIndex);
                                return true;
                            }
                            showWriteSettingsDialog(2, trackIndex);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, trackIndex);
                                return true;
                            }
                            showWriteSettingsDialog(3, trackIndex);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(trackIndex);
                                if (audioItem != null)
                                {
                                    // An item with no title and no URI gives empty text, which
                                    // falls back to the app name.
                                    String message = buildListeningText(audioItem);
                                    if (message.length() == 0) {
                                        message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                    }
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", message);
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
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (group) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                                    {
                                        // Download then play: a play intent for the track carries
                                        // the playlist id, manager prefix, title and a pending
                                        // reload of the playlist file, and is wrapped in a
                                        // PendingIntent with a new request id. A bound cache
                                        // service gets it by method call, otherwise a DOWNLOAD
                                        // intent carries it as the autoplay intent.
                                        int requestId = IdGenerator.next();
                                        Playlist currentList = playlist;
                                        String title = audioItem.title;

                                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);

                                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);

                                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

                                        if (currentList != null) {
                                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentList.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173210_PlaylistManager.getActionPrefix());

                                        if ((title != null) && (!title.isEmpty())) {
                                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Radio173210_PlaylistManager.createLoadIntent(this, "Radio173210_playlist.json");

                                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                                        if (autoplayIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);

                                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);

                                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", autoplayIntent);

                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            // Download without play; live streams and items that are not
                            // downloadable are skipped.
                            case 12:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.type.isLiveStream()))
                                    {
                                        if (cacheService != null) {
                                            cacheService.downloadFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);

                                        downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);

                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            // Cancelling a download needs a bound cache service; without one
                            // nothing happens.
                            case 13:
                                if ((playlist != null) && (cacheService != null)) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                playTrack(trackIndex);
                                break;
                            // Pause and stop act only on this playlist's current track in the
                            // service.
                            case 16:
                                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)))
                                {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            // Resets saved progress: for the current track the service position
                            // and cache record, for others only the cache record. The list is
                            // redrawn only when something was reset.
                            case 18:
                                if ((audioService != null) && (playlist != null)) {
                                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.resetPosition();
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        }
                                        positionReset = true;
                                    }
                                    else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                        positionReset = true;
                                    }

                                    if (positionReset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the cached file directly through a bound service, otherwise
                            // through a DELETE intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(trackIndex);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                        deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);

                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                // Remembers the item and shows dialog 3; onPrepareDialog starts the lookup for it.
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    infoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts stay inside this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173210_activity_title);

        // With an inflated id of NO_ID, the inflated controls keep the id from their own layout.
        // If inflation yields nothing, the stub is hidden (GONE).
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons come from the inflated controls; a missing one is skipped.
        if (playButton == null) {
            playButton = ((ImageButton)findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = ((ImageButton)findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = ((RecyclerView)findViewById(R.id.recycler));
        // setHasFixedSize tells the list that item changes do not change its own size.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }
        boolean showingInfo;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            infoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            // A lookup in progress counts as showing info, which only changes the reload age
            // chosen below.
            if (infoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The auto play track is read only on a fresh launch, so recreation does not replay
            // it.
            if (savedInstanceState == null) {
                autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Fresh launches not from a notification auto play track 0 once service and playlist are
        // ready; recreation and notification launches do not.
        autoPlayPending = ((savedInstanceState == null) && (!fromNotification));

        // With the manager idle, an expandable playlist is reloaded from its file, allowing a file
        // up to one day old (86400000 ms), or with a max age of 0 when track info is showing or
        // being fetched. Otherwise the playlist is built from the resource arrays at once.
        if (!Radio173210_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173210_track_types, R.array.Radio173210_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                refreshPlaylistFile(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173210/radio_playlist_620622_614544_173210";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Radio173210_track_files, R.array.Radio173210_track_titles, R.array.Radio173210_track_descriptions, R.array.Radio173210_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();

                setupPlaylistView();
            }
        }
        else
        {
            // The manager is busy already: a fresh start only works out whether the refresh action
            // is needed, and a running expansion restarts the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173210_track_types, R.array.Radio173210_track_files);

                refreshNeeded = playlistExpandable;
            }
            if (Radio173210_PlaylistManager.isExpanding(this))
                startRefreshSpin();
        }

        // STREAM_MUSIC makes the hardware volume keys control media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies the toolbar's own.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: 2 shows track info and is rebuilt after removeDialog(2); 3 is the
     * indeterminate progress while a lookup runs. Ids other than 2 and 3 go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio173210.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio173210.this.showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the lookup and removes the dialog, so
                        // the next showDialog(3) builds a fresh one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is forced onto the toolbar when visible and removed otherwise; refresh stays only when
     * refreshNeeded, and a spin requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpin();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running lookup so its listener does not act on a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each handled item returns true; unhandled ones, and repeat items without a playlist, go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expansion replaces the playlist.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String message = "";
                // Share prefers the service's now-playing text while it is active, skipping the
                // no_track placeholder and adding the URI for remote items; otherwise it describes
                // the playlist's current item, and last falls back to the app name.
                if ((audioService != null) && (audioService.isActive())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))))
                    {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.isRemote()))
                    {
                        if (message.length() > 0) message = message + " ";
                        message = message + audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    message = buildListeningText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", message);
                startActivity(intent);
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
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saves the list position and playback state each time the screen leaves the foreground.
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // For dialog 2, each of artist, album, year, shoutcast and description shows its heading,
        // divider and text only when non-empty, and the title falls back to track_has_no_title.
        if (id == 2) {
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                }

                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);
                    if (descView != null) {
                        descView.setText(trackInfoDescription);
                        descView.setVisibility(View.VISIBLE);

                        // Posting waits until the dialog lays out the text, then restores the
                        // saved scroll.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScroll);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descView != null) descView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // For dialog 3, the lookup depends on the item: a live stream uses StreamInfoTask2
            // unless it last failed, which shows empty info at once; an asset reads metadata from
            // the asset file; anything else uses StreamInfoTask. Without an item the progress
            // dialog is removed.
            final AudioItem item = infoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        infoItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // A null result and the TrackInfo2.empty() instance both mark the
                                // stream URI as failed.
                                if ((info == null) || (info == TrackInfo2.empty())) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(streamListener);
                        infoTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                infoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        showTrackInfo(item, info);
                    }
                };
                if (item.isAsset()) {
                    MetadataTask task = new MetadataTask(listener);
                    infoTask = task;
                    try {
                        String uri = item.uri;
                        String directory = (playlist != null) ? playlist.folder : null;
                        // The asset path joins the playlist folder and the URI; example: folder
                        // "radio" and URI "a.mp3" give "radio/a.mp3", while an empty or missing
                        // folder leaves the URI alone.
                        String path = (directory != null) && (!"".equals(directory)) ? directory + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        // An asset that cannot be opened shows empty info instead of leaving the
                        // progress dialog up.
                        e.printStackTrace();
                        infoTask = null;
                        infoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                infoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            if (handler != null)
                handler.post(new Runnable()
                {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are this screen's sound requests; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                // An interrupted request delivers an empty result array. Only an explicit grant
                // sets the sound. The pending values are cleared in every case.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable playlists, an EXPANDED status starts a new expansion and a SAVED one
        // reloads the file allowing one day of age.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio173210_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                refreshPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the screen is being recreated for a configuration change; onPause clears it.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll is read only while the info dialog shows; otherwise no TrackInfoScrollY
        // is written and onCreate restores 0.
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScroll = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScroll);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with a START action, guarded by both flags so a bind in flight is not
     * repeated, then registers the receivers and refreshes the controls for a service already
     * bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);
        if ((!serviceConnected) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");

            filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");

            filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");

            filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.ERROR");

            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when expandable and the manager is neither saving nor
        // expanding.
        if ((playlistExpandable) && (!Radio173210_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding covers a bind still in flight too, and both flags are cleared so onStart binds
        // again.
        if ((serviceConnected) || (serviceBinding)) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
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

        // Removing the updater from both views ends the once-a-second loop wherever it was posted.
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        // The cached title and seek bar views are dropped so they are looked up again after the
        // next start.
        titleText = null;
        seekBar = null;

        // Also clears progressPending, so the rebuilt menu does not restart the spinner.
        stopRefreshSpin();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A -1 background leaves the controls bar as it is; the text colour then tints the
        // controls, and -1 there falls back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist with repeat OFF and the saved
     * shuffle, realign it with the service and rebind the adapter; LOADED also saves it and
     * refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out against the old playlist before it is replaced: a service with no
                // list or the same list counts as in sync and receives the new list.
                boolean playlistInSync = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    playlistInSync = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Radio173210_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();
                    savePlaylistFile();

                    if (playlistInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistInSync = false;
                if ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    playlistInSync = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Radio173210_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncWithServicePlaylist(playlist);
                    setupPlaylistView();

                    if (playlistInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpin();
                return;
            }
            // Only an ERROR broadcast with ERROR_EXPANDING status acts, by stopping the spinner;
            // valueOf throws on a status name that is not a PlaylistStatus constant.
            if ((!"com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                    && ("com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.broadcast.ERROR".equals(action))) {
                String statusString = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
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
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. State changes update
     * title, buttons, time and blink, then redraw the list; position, now-playing and error
     * broadcasts update the time or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, ends the blink and resets the time to
                    // 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped blanks the title unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    // While stopped, incoming text is blanked unless the title already reads
                    // no_track; empty or missing text shows no_track.
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            if ((!"com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action))
                    && ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action))) {
                // An error message replaces the title; a missing message leaves it.
                String message = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        Radio173210 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Reads the playlist and services from activity, so all state changes go through the
            // cache service.
            Playlist loadedPlaylist = activity.playlist;
            boolean result = false;
            if ((loadedPlaylist != null) && (activity.cacheService != null))
            {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With the audio service present, the item it is playing in this playlist is also
                // marked; otherwise only cached flags and DOWNLOADED states are checked.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String src = audio.uri;
                            boolean isPlayingItem = audio.matches(playingItem);
                            // A cached flag whose file is missing, or whose storage is
                            // unavailable, is cleared; a DOWNLOADED state becomes cached when its
                            // file exists and NONE otherwise.
                            if (activity.cacheService.isDownloaded(src))
                            {
                                CacheItem cached = activity.cacheService.getItem(src);
                                if (cached.cached) {
                                    if (!(storageReady && activity.isCachedFileValid(cached.fileName))) {
                                        activity.cacheService.setCached(src, false);
                                        result = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileValid(cached.fileName)) {
                                        activity.cacheService.setCached(src, true);
                                    } else {
                                        activity.cacheService.setStatus(src, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState state = cached.state;
                                // Queued downloads start when downloading is allowed; PLAYING or
                                // STREAMING marks on items that are not the current one become
                                // STOPPED.
                                if ((downloadAllowed) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audio.isDownloadable()) && (!audio.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(audio.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isPlayingItem))) {
                                    activity.cacheService.setStatus(src, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service;
                            // a stopped service leaves its state alone.
                            if ((isCurrentPlaylist) && (isPlayingItem)) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(src, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flag and DOWNLOADED state of each
                    // downloaded item are checked against the files.
                    int count = activity.playlist.size();
                    result = false;
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem audio = activity.playlist.getItem(i);
                        if (audio != null) {
                            String src = audio.uri;
                            if (activity.cacheService.isDownloaded(src))
                            {
                                CacheItem cached = activity.cacheService.getItem(src);
                                if (cached.cached) {
                                    if (storageReady && activity.isCachedFileValid(cached.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(src, false);
                                }
                                else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileValid(cached.fileName)) {
                                        activity.cacheService.setCached(src, true);
                                    } else {
                                        activity.cacheService.setStatus(src, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            // The result tells whether any state changed, which decides the redraw.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The list is redrawn only after an uncancelled run that changed a state.
            if ((!isCancelled()) && (result) && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
