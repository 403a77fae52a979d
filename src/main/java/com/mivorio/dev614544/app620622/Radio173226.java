/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, which it
 * drives by starting play, pause, stop, next and previous intents on that service. The playlist is
 * built from string-array resources or, when Playlist.isExpandable allows, loaded and expanded by
 * Radio173226_PlaylistManager, which answers through local broadcasts. AudioServiceReceiver
 * mirrors the service's state, position and now-playing text into the control bar, but only while
 * the service holds this activity's playlist. onStart binds the service and registers three
 * receivers; onStop unbinds, unregisters them and saves an expandable playlist.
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

public class Radio173226 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * -1 marks the color as not yet read. onCreate fills it once from AppInfo.getAccentColor, and
     * both share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor = -1;  // Initialized in onCreate
    /**
     * Text for the track info dialog (id 2). showTrackInfo fills these fields, onPrepareDialog
     * copies each non-empty one into its row and hides the empty ones, and onSaveInstanceState and
     * onCreate carry them across recreation so a rotated dialog shows the same content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's ScrollView. onSaveInstanceState reads it from the live
     * view only while the dialog shows, and onPrepareDialog reapplies it with a posted scrollTo; 0
     * opens the dialog at the top.
     */
    int trackInfoScrollY;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as StatusText, and the Stopped and now-playing handlers compare it with R.string.no_track to
     * decide whether the title is blanked.
     */
    private String statusText;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. It stays null until that dialog is
     * first created, which is why onPrepareDialog and onSaveInstanceState check it before reading
     * rows or scroll.
     */
    private View trackInfoView;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a
     * bindService call made in onStart or playTrack. onStart skips binding while either is set,
     * and onStop unbinds when either is set and then clears both, so a bind still in progress is
     * also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Every use checks it
     * for null, because the connection callback arrives some time after onStart asks to bind.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Filled through cacheConnection. While audioCacheService is null, the download and delete
     * menu actions fall back to starting AudioCacheService with an intent, and the cancel action
     * does nothing.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled with cancel(true) in onStop and then set to null, so a pass in progress stops at
     * its next item.
     */
    private CacheSyncTask cacheTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * The list the adapter shows. It can be replaced by the service's own instance in
     * onServiceConnected or by a new instance from Radio173226_PlaylistManager, so code should
     * read this field again rather than keep an older reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask2 pendingAction;

    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, and
     * onCreate uses the saved value to choose a max age of 0 when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched behind progress dialog 3. A non-null value restored from
     * saved state means a fetch was under way, which onCreate treats like a showing dialog.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch. Its listeners pass a result on only while this field is still set,
     * so setting it to null in a cancel or in onDestroy makes a late result be dropped.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose info query returned nothing. isNewUrl compares against
     * it so the same stream is not queried again right away; it is saved as LastBad7Html.
     */
    volatile String lastBadUrl;
    /**
     * A parked ringtone request: permissionRequestCode holds the menu group 1, 2 or 3 (ringtone,
     * notification, alarm) and pendingRingtoneType holds the track position from the context menu.
     * -1 in either means nothing is pending, and both go back to -1 after every outcome.
     */
    private int permissionRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * autoPlayTrack is -1 or the track index from the launch intent; autoPlayPending asks for
     * track 0 on a fresh launch that did not come from a notification. onServiceConnected or
     * refreshTrackList consumes them, whichever first finds both the playlist and the service
     * ready.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * True when the refresh spinner should run but the menu item did not exist yet;
     * onCreateOptionsMenu then starts it. Saved as StartProgressWhenActionReady so a rotation
     * during an expansion keeps the spinner.
     */
    private boolean refreshAnimating;
    private MenuItem refreshItem;
    /**
     * Decides whether the options menu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True when Playlist.isExpandable reports that the resource playlist needs expanding;
     * onRestart and onStop act on the playlist file only when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Gate both which context menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Read from PodcastPreferences at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    /**
     * Both start from the same fixed value and are replaced by applyThemeColor, which runs from
     * onCreate and again when the toolbar swatch is ready.
     */
    private int currentColor = -536870913;
    private int resolvedColor = -536870913;
    /**
     * Set from the swatch in onToolbarSwatchReady and used as the control bar's background.
     */
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate; it stays -1 when no default display is returned.
     */
    private int initialRotation = -1;
    /**
     * Created with the activity on the main thread, so runnables posted here run on the main
     * looper; it moves dialog removal and showing out of task callbacks and out of
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so one helper serves every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();

    /**
     * Background pass that matches each playlist item's cache record against the files on disk and
     * against what the service is playing, then redraws the list if any record changed. The
     * activity field must be set before execute, since every step reads the playlist and services
     * through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Radio173226 activity;

        /**
         * Returns true when at least one cache record was changed. With a bound service, current
         * is the service's item when it plays this playlist and an empty item otherwise, so
         * isCurrent can hold only for the track actually in play.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both NetworkState flags are read once before the loop, so a change during the
                // pass does not affect it.
                boolean requireWifi = NetworkState.isStorageAvailable();
                boolean enableDownloads = NetworkState.isDownloadAllowed();
                AudioItem current = null;
                boolean isPlaying = false;
                if (activity.audioService != null) {
                    isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isPlaying) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Checked per item so that cancel(true) from onStop ends the pass early;
                        // records already changed stay changed.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached record keeps its flag only while isStorageAvailable is
                                // true and its file still exists; otherwise the flag is cleared
                                // and the list marked changed.
                                if (cacheItem.cached) {
                                    if (!(requireWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (requireWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here is the one from getItem above, taken before
                                // setCached or setStatus ran in this iteration.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading only when
                                // NetworkState.isDownloadAllowed allows it. Live streams and items that
                                // are not downloadable are never started.
                                if (enableDownloads && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    // A record still marked PLAYING or STREAMING is set to STOPPED
                                    // unless it belongs to the current track of this playlist in
                                    // the service. A QUEUED record while downloads are not allowed
                                    // reaches this branch too but does not match it.
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is then taken from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while paused, and left as it is
                            // when stopped. This also runs for a uri the cache has no download
                            // record for.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState newState = null;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (newState != null) {
                                    activity.audioCacheService.setStatus(url, newState);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; no state tied to playback
                    // is touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // continue leaves a valid cached record as it is without
                                    // marking a change.
                                    if (requireWifi && activity.cachedFileExists(cacheItem.fileName)) continue;
                                    activity.audioCacheService.setCached(url, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (requireWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread; the list is redrawn only when something changed and the task
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result.booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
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
     * Turns AudioService broadcasts into updates of the title, time label, seek bar and play and
     * pause buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts while the service holds another playlist are dropped, so this screen's
            // controls follow only its own tracks.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // missing or unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Stopped resets the bar, time and buttons, and stops the blink with the label
                    // forced visible, since a pause may have left it hidden mid-blink.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A title showing the no_track text, or none at all, stays; any other
                        // title is cleared.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) break;
                        setTrackTitle("");
                        break;
                    // refreshPlayerUi restarts the 1000 ms progress updater while the service
                    // plays.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Pausing makes the time label blink until another state stops the timer.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // While preparing, the title comes straight from the service and the time
                    // shows 0:00 before the first position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                }
                // Every handled state change redraws all rows.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position comes from the SEEK_POSITION extra, 0 when absent; TimeFormatter formats
            // the same value for the label.
            if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text shows no_track. A real text is replaced by an empty title
            // when the service is stopped and the current title is something other than no_track;
            // for example "Song" arriving after a stop while the title reads "Song" leaves the
            // title blank.
            if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            // Track changes need no handling here; the state and text broadcasts update the
            // controls.
            if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // A non-null error message replaces the title; a missing one leaves the title as it
            // was.
            if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Handles Radio173226_PlaylistManager results: a loaded or expanded playlist replaces the
     * shown one, a failed load starts an expansion, and expansion errors stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // reloadingCurrentTracks is true when the service has no playlist or already holds one
            // that isSamePlaylist with the old list; in that case the service is handed the new
            // instance below.
            if ("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean reloadingCurrentTracks;
                if (audioService == null) {
                    reloadingCurrentTracks = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    reloadingCurrentTracks = true;
                } else {
                    reloadingCurrentTracks = false;
                }
                // The new playlist always starts with repeat OFF. getPlaylistMode is called while
                // playlist still points at the old list, so without a stored preference the old
                // list's shuffle mode carries over.
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio173226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Syncing first copies the service's current index and state into the new
                    // list, so the adapter and the saved file both show the track in play.
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylist();
                    if (reloadingCurrentTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    // A service paused on this playlist gets the time label blinking again for the
                    // new list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources, which also starts the
                // spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as a load, but not saved here, since expandPlaylist already asked
                // the manager to save after expanding; the spinner stops even when no playlist
                // came back.
                boolean matchCurrentTrack;
                if (audioService == null) {
                    matchCurrentTrack = false;
                } else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                    matchCurrentTrack = true;
                } else {
                    matchCurrentTrack = false;
                }
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio173226_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshTrackList();
                    if (matchCurrentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. ERROR_EXPANDING stops the
                // spinner; saving and loading errors and any other status change nothing here.
                String status = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Connection to AudioService. On connect it adopts the service, reconciles the two playlists
     * and consumes any pending autoplay request; on disconnect only serviceBound is cleared.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's reference; it may still be null after get(),
            // which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkTimer != null) {
                blinkTimer.start();
            }
            // An empty or missing service playlist is replaced by this one without starting
            // playback, with auto-start off.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // A service already holding the same playlist wins: the activity and adapter
                    // switch to the service's instance so both share one current index and state.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over the default start at track
                // 0. Both flags are cleared so refreshTrackList does not start playback a second
                // time. As in refreshTrackList, playback starts only when the service is stopped,
                // or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a service paused on another playlist gives canStart true and the
                // requested track plays; a service paused on this playlist gives false, so the
                // paused track is left alone.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                    return;
                }
            }
        }

        // audioService keeps its last reference until onDestroy; only serviceBound is cleared, so
        // onStart will not bind again while serviceBindRequested stays set.
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connect switches it to audio_cache.dat and then loads
     * and merges Radio173226_cache.dat, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173226_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // pendingAction is dropped together with the service it belonged to.
            pendingAction = null;
        }
    };

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored; any other goes to
     * playTrack, which checks that the adapter has an item there.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. Invalid positions or a missing playlist open no menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        String title;
        if (item != null) {
            title = item.title;
            menu.setHeaderTitle(title);
            // Track info is offered only for a real item, since its fetch needs the item's uri and
            // type.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone entry is added only on devices with voice telephony, matching the check
        // setRingtone applies later.
        if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173226_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static helper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 returns from the write-settings screen opened by requestWriteSettingsPermission.
     * With the grant and a parked request, it continues with the storage permission step; without
     * the grant the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons and the shuffle and repeat indicators; a null view is
     * ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist. With no service bound the tap does nothing.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise they only move the playlist's own current index and redraw the list,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on and switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF; each step shows a toast naming the new mode.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    }

    /**
     * Groups follow onCreateItemContextMenu and the item id is the track position; an id of -1
     * goes to the superclass. Groups 11, 12, 13, 16, 17, 18 and 19 fall through to the final
     * return true when their checks fail, and groups 7 to 10 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int optionId = item.getItemId();
        if (optionId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm sounds first need permission to write system
            // settings. Without it the request is parked in the pending fields and the settings
            // screen is offered; with it the storage permission step follows.
            case 1:
                if (!ringtoneEnabled) return true;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, optionId);
                    return true;
                }
                requestWriteSettingsPermission(1, optionId);
                return true;
            case 2:
                if (!notificationEnabled) return true;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, optionId);
                    return true;
                }
                requestWriteSettingsPermission(2, optionId);
                return true;
            case 3:
                if (!alarmEnabled) return true;
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, optionId);
                    return true;
                }
                requestWriteSettingsPermission(3, optionId);
                return true;
            // Shares describeNowPlaying for the chosen track as plain text, or listening_to with
            // the app name when that text is empty.
            case 4:
                if (!shareEnabled) return true;
                String nowPlayingText = "";
                if (playlist != null) {
                    AudioItem track = playlist.getItem(optionId);
                    if (track != null) {
                        nowPlayingText = describeNowPlaying(track);
                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                        }
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        startActivity(sendIntent);
                        return true;
                    }
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            // Download then play: only downloadable tracks that are not live streams. The play
            // intent carries the track index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads Radio173226_playlist.json, and goes to the cache as the
            // autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(optionId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next, so
                        // the system does not hand back an earlier PendingIntent with the same
                        // code and equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", optionId);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173226_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio173226_PlaylistManager.createLoadIntent(this, "Radio173226_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true and the same autoplay intent starts
                        // the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(track.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Download only, under the same downloadable and not-live rule, with AUTOPLAY false on
            // the intent path.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(optionId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing is sent.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(optionId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;
            // Both groups simply play the chosen track.
            case 14:
            case 15:
                playTrack(optionId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen track is the current one of the playlist the
            // service holds; auto-start is switched off first.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean playThisTrack = playlist.isCurrentIndex(optionId);
                    if (playThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean playThisTrack = playlist.isCurrentIndex(optionId);
                    if (playThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                }
                break;
            // Resets progress to 0. When the service holds this playlist and the chosen track is
            // current, the service also rewinds; other tracks only lose their stored cache
            // progress. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean playThisTrack = playlist.isCurrentIndex(optionId);
                        if (playThisTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(optionId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(optionId), 0);
                            changed = true;
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(optionId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file, directly through the bound service or with a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(optionId);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the fetch
            // for it.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(optionId);
                    if (track != null) {
                        gettingTrackInfoItem = track;
                        showDialog(3);
                    }
                }
                return true;
            case 7:
            case 8:
            case 9:
            case 10:
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and menu state, reads the autoplay
     * request, and either starts loading the playlist through the manager or builds it from
     * resources right away.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173226_activity_title);
        // The control bar is a ViewStub swapped for radio_controls; if inflation returns nothing
        // the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the ids from its own XML.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not cached yet and gets this activity as its click
        // listener; onClick tells them apart by view id.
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
        // The list needs R.id.recycler in the layout; later code calls trackList without null
        // checks.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }
        boolean wasShowingDialog;
        // Restores the info dialog fields, the last title and the menu flags saved in
        // onSaveInstanceState.
        if (savedState != null) {
            wasShowingDialog = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingDialog;
            lastBadUrl = savedState.getString("LastBad7Html");
            // A restored GettingTrackInfo item means a fetch was under way, which counts as a
            // showing dialog for the load below.
            gettingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                wasShowingDialog = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingDialog = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // -1 when the extra is absent. Any index from 0 up requests that track once both the
            // playlist and the service are ready. It is read on a fresh launch only.
            if (savedState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from the launcher gives autoPlayPending true; a launch from a
        // notification or any recreation gives false.
        autoPlayPending = savedState == null && !fromNotification;
        int trackTypesId = R.array.Radio173226_track_types;
        int trackFilesId = R.array.Radio173226_track_files;
        // When the manager is neither loading nor expanding, an expandable playlist is requested
        // from it, and a fixed one is built here from the four resource arrays.
        if (!Radio173226_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, trackTypesId, trackFilesId);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved copy may be up to 86400000 ms, that is 24 hours, old; when a track info
                // dialog was showing or being fetched, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !wasShowingDialog ? 86400000L : 0L);
            } else {
                // The fixed playlist is built with automatic expand mode, repeat OFF and the
                // stored shuffle mode, and shown right away.
                int trackTitlesId = R.array.Radio173226_track_titles;
                int trackDescriptionsId = R.array.Radio173226_track_descriptions;
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173226/radio_playlist_620622_614544_173226";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, trackFilesId, trackTitlesId, trackDescriptionsId, trackTypesId);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshTrackList();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist; only the menu
            // flags are set on a fresh launch, and the spinner restarts when it is expanding.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, trackTypesId, trackFilesId);
                needRefresh = playlistExpandable;
            }
            if (Radio173226_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The rotation at creation time is kept in initialRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks applyThemeColor for the toolbar theme's control color.
        applyThemeColor(-1);
    }

    /**
     * Dialogs are created once by showDialog and kept until removeDialog, so content that changes
     * between showings is set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill its rows.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                // An indeterminate progress dialog shown while track info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and forgets the item; with trackInfoTask
                        // null, a result that still arrives is dropped by the listener.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and restarts the
     * refresh spinner if it was waiting for its item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept only while the refresh entry exists, so the spinner helpers act on a
        // live item or on nothing.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass variant takes the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch, stops the blinking and drops the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; unknown ids and repeat items without a playlist go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String message;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Preferences are saved before the list is rebuilt by an expansion, so the scroll
            // position survives.
            case R.id.refresh:
                savePreferences();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Share text is built from the playlist's current track when the service is missing or
            // not active, and from the service otherwise.
            case R.id.share:
                message = "";
                // A current index of -1 leaves the message empty, which the fallback below
                // replaces.
                if (audioService == null || !audioService.isActive()) {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            message = describeNowPlaying(playlistItem);
                        }
                    }
                } else {
                    // The service's now-playing text is wrapped in listening_to unless it is empty
                    // or the no_track text.
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0 && !message.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, message);
                    } else {
                        message = "";
                    }
                    // A remote current item has its uri appended after a space; example: text
                    // "Song" and uri U give listening_to("Song") followed by " U".
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote()) {
                        StringBuilder sb = new StringBuilder();
                        if (message.length() > 0) {
                            sb.append(message).append(" ");
                        }
                        sb.append(streamItem.uri);
                        message = sb.toString();
                    }
                }
                // With nothing to describe, the share says the user is listening to the app, named
                // with the accent color.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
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
        // The superclass is asked only when this method did not handle the item.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For dialog 2 it copies the track info fields into the view; for
     * dialog 3 it starts the fetch whose result replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Artist, album, year, stream status and description rows each show only for a non-empty
        // field; otherwise heading, line and text are hidden together.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied from a posted runnable, so scrollTo runs
                        // after the view has taken in the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio173226.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            return;
        }
        // Dialog 3 starts a fetch for gettingTrackInfoItem; without an item it closes itself from
        // a posted runnable.
        if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams are queried with StreamInfoTask2 unless the uri matches lastBadUrl,
                // in which case empty info is shown at once.
                boolean isLiveStream = item.type.isLiveStream();
                if (isLiveStream) {
                    if (isNewUrl(item.uri)) {
                        gettingTrackInfoItem = item;
                        StreamInfoTask2 task = new StreamInfoTask2(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final TrackInfo2 info) {
                                // Remember a stream whose status page gave nothing, so it is not queried again
                                if (info == null || info == TrackInfo2.empty()) {
                                    lastBadUrl = item.uri;
                                }
                                if (trackInfoTask != null) {
                                    showTrackInfo(item, info);
                                }
                            }
                        });
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Other tracks share one listener that shows whatever info arrives while the fetch
                // is still current.
                gettingTrackInfoItem = item;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public final void onTrackInfo(final TrackInfo2 info) {
                        if (trackInfoTask != null) {
                            showTrackInfo(item, info);
                        }
                    }
                };
                // Asset tracks are read from the app's assets, under the playlist folder when one
                // is set; example: folder "radio" and uri "a.mp3" open "radio/a.mp3".
                if (item.isAsset()) {
                    MetadataTask metadataTask = new MetadataTask(callback);
                    trackInfoTask = metadataTask;
                    try {
                        String uri = item.uri;
                        String prefix = playlist != null ? playlist.folder : null;
                        if (prefix != null && !"".equals(prefix)) {
                            uri = prefix + "/" + uri;
                        }
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened the fetch is abandoned, and dialog 3 is
                        // removed on the next main thread turn, after this prepare call has
                        // returned.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // All other tracks are queried by uri with StreamInfoTask.
                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item, for example after the progress dialog was cancelled, the dialog is
            // removed again.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the menu groups setRingtoneWithPermission uses as request codes, mapped
     * to ringtone, notification and alarm; the track position comes from pendingRingtoneType. The
     * pending fields are cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result means the request was interrupted and is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For expandable playlists, status EXPANDED starts a new expansion and SAVED reloads with the
     * 24-hour limit; any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Radio173226_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping this instance's state; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, the last title and the menu flags; onCreate reads the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        if (gettingTrackInfoItem != null) {
            saveState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        saveState.putString("LastBad7Html", lastBadUrl);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is taken from the live view only while dialog 2 shows; otherwise no
        // TrackInfoScrollY is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        saveState.putBoolean("NeedRefreshAction", needRefresh);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * Binds the service once per start and registers the three local receivers, each only if not
     * already registered; onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type from preferences is read each time the activity becomes visible.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE makes binding create the service if it is not running.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field is set to null in onStop, so a start after a stop registers a new
        // receiver exactly once.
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
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On the first start audioService is still null and this does nothing; onServiceConnected
        // refreshes the controls once the service arrives.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters receivers and stops the progress updater and spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio173226_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also when only a bind request is outstanding matches the bindService call made
        // in onStart or playTrack.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Nulling trackTitleView makes the next refreshPlayerUi rewrite the title from the
        // service, since it does so only while this field is null.
        trackTitleView = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the control bar background as it is; the theme color is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * themeColor -1 asks for the control color of the toolbar theme; when that theme attribute is
     * not set, currentColor keeps its previous value. The color tints play, pause and stop and
     * colors the title and time text.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor != -1) {
            currentColor = themeColor;
        } else {
            int colorResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (colorResource != 0) {
                currentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, colorResource));
            }
        }
        // resolvedColor starts as currentColor and becomes the theme's accent color, with
        // currentColor as fallback, when a toolbar theme is set.
        resolvedColor = currentColor;
        int themeResourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            resolvedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResourceId), currentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(currentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(currentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before Android M (API 23) apps need no runtime grant to write system settings, so the check
     * passes.
     */
    private boolean canWriteSettings() {
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE means no voice calls,
        // such as on a Wi-Fi-only tablet, where no ringtone is set.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private SharedPreferences getPrefs() {
        // Holds REPEAT_MODE and PLAYLIST_MODE. This is a separate file from getPreferences, which
        // holds the list position and player state.
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws, so callers pass
     * only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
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
     * index is the menu group 1, 2 or 3 and type the track position. Both are parked first so the
     * permission callbacks can finish the request later.
     */
    private void setRingtoneWithPermission(int index, int type) {
        permissionRequestCode = index;
        pendingRingtoneType = type;
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Writing the sound needs external storage permission.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // When Android suggests an explanation, a confirm dialog comes first and OK asks for
            // the permission with the group as request code; otherwise the request is made
            // directly.
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining or dismissing clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio173226.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, index);
            }
        } else {
            // With permission already granted the sound is set at once and the pending fields are
            // cleared.
            switch (index) {
                case 1:
                    setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Parks the request and offers the system write-settings screen. OK opens it for this package
     * with request code 50, where onActivityResult continues; cancel, dismiss or any other button
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int index, int type) {
        permissionRequestCode = index;
        pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * index is the track position and type a RingtoneManager type. It needs mounted external
     * storage, a playlist and a valid index; live streams are refused, and ringtones on devices
     * without voice telephony. Otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                boolean validIndex = playlist.isValidIndex(index);
                AudioItem item = validIndex ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Writes the first fully visible row, the player state name and the current index to this
     * activity's getPreferences file; refreshTrackList reads listIndex back.
     */
    private void savePreferences() {
        if (listLayoutManager != null) {
            int firstVisibleListItem = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION when no row is fully visible, for example with an empty list. It is
            // stored as 0 so refreshTrackList scrolls to the top.
            if (firstVisibleListItem == RecyclerView.NO_POSITION) {
                firstVisibleListItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleListItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one click handler, which tells them apart by the which value; back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener canceler) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).setOnCancelListener(canceler).create().show();
    }

    /**
     * Cached views, each looked up on first use by its helper; onStop drops trackTitleView and
     * seekBar so the next start looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Shows pause instead of play only when playRequested is true and the service holds this
     * playlist; in every other case play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean playRequested) {
        boolean playing = playRequested && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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
     * statusText is updated even when the title view cannot be found, so saved state and the stop
     * handling still see the latest title.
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
     * The time label is looked up on first use; without it the text is dropped.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each tick flips the time label between visible and invisible. It runs while paused, and
     * every caller that stops it also forces the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility to apply on the next blink tick; it flips after each one.
     */
    private boolean blinkVisible = false;
    /**
     * Shows the service position once and reposts itself every 1000 ms while the service plays, so
     * it ends by itself when playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    // The repost goes to the seek bar when there is one and to the time label
                    // otherwise; onStop removes it from both.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * False for a null uri or for the uri remembered as the last stream without info.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * False without a cache service or for an empty name; otherwise checks that the path the cache
     * service builds for the name exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asks the manager to load Radio173226_playlist.json, passing the maximum age of a saved copy
     * in milliseconds; PlaylistManagerReceiver handles the answer.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.action.LOAD", null, this, Radio173226_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173226_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Order of sources: the stored PLAYLIST_MODE preference, then the current playlist's mode,
     * then the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode retVal = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    /**
     * Builds a playlist from the expander settings and sets it as the manager's current playlist,
     * then asks the manager to expand it from the four resource arrays and save it to
     * Radio173226_playlist.json. The spinner runs until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173226_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173226/radio_playlist_620622_614544_173226";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio173226_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173226_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173226_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173226_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173226_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173226_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Moves the playlist's current index, then plays only when the adapter has an item at that
     * index and a service is bound; auto-start is turned off before the play intent starts.
     */
    private void playTrack(int index) {
        boolean isSuccess = false;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(isSuccess);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping trackTitleView makes refreshPlayerUi take the new title from the service.
            trackTitleView = null;
            // Without a live binding, binding again with the play intent lets onServiceConnected
            // refresh the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The playlist is set on the manager before the SAVE intent for Radio173226_playlist.json is
     * started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173226.PlaylistManager.action.SAVE", null, this, Radio173226_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173226_playlist.json");
        Radio173226_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and state over to a freshly loaded playlist, then hands it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist equals the new one, only the player state is copied. A
        // service playlist that is not the same list leaves the service untouched and returns
        // early.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it holds the service's current item;
                    // otherwise that item is looked up in the new list with indexOf and then by
                    // uri. Example: the item at index 4 now sitting at 6 in the new list sets
                    // index 6; not found leaves the index as it is.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state and is then handed to the
                // service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores it as REPEAT_MODE; the message
     * is toasted only when non-empty, and menu callers pass null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be another instance,
     * and stores PLAYLIST_MODE, which getPlaylistMode prefers over both.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, then scrolls to the
     * saved listIndex. With both playlist and service ready it consumes the autoplay request under
     * the same rules as onServiceConnected.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173226));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex defaults to 0, the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleListItem = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(firstVisibleListItem);
            }
        }
        // autoPlayTrack is cleared even when playback could not start, so the launch request is
        // tried once; autoPlayPending is cleared on both paths.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Clears the fetch state at once, then on the main thread replaces progress dialog 3 with info
     * dialog 2 built from the item and the fetched info.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Without info only the item title is shown. Otherwise the song title follows
                    // after a blank line, for example "Radio" and "Tune" give "Radio", an empty
                    // line and "Tune".
                    if (info == null || info == TrackInfo2.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // A streamStatus of 0 reads as offline and any other value as online;
                        // current and unique listeners, peak, maximum and bitrate follow on
                        // separate lines.
                        StringBuilder sb = new StringBuilder(info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        sb.append(newline).
                                append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).
                                append(newline).
                                append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).
                                append(newline).
                                append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).
                                append(newline).
                                append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are always empty here, so those rows stay hidden; the
                    // description comes from the item and the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Sets every info dialog field to empty and the scroll to the top.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoAlbum = "";
        trackInfoArtist = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    void applyTrackInfo() {
        // The info dialog is built again from the fields when it is next shown.
        removeDialog(2);
    }

    void prepareTrackInfoDialog() {
        // New track info opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Example: title "Song", album "Live", artist "X", year "1999" gives "Song (Live, X, 1999)".
     * Without the album it is "Song (X, 1999)". A shareable uri is appended after a space; with no
     * title the uri alone is used. A non-empty result passes through the listening_to format; an
     * empty one is returned as an empty string.
     */
    private String describeNowPlaying(AudioItem item) {
        // The result starts empty and stays so for a null item or an item with neither title nor
        // uri.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(title + " (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        sb.append(artist);
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                    title = sb.toString();
                }
                // Only remote items get their uri appended; local items are described by title
                // alone.
                if (item.isRemote()) {
                    nowPlayingText = title.length() > 0 ? title + " " : title;
                    nowPlayingText = nowPlayingText + item.uri;
                } else {
                    nowPlayingText = title;
                }
            }
        }
        if (nowPlayingText.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds a playlist that
     * isSamePlaylist with it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Without a menu item yet, the spinner is started once the options menu is created
    private void startRefreshSpinner() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        refreshAnimating = startLater;
    }

    /**
     * Collapses the refresh action view when the item exists and clears refreshAnimating so a
     * later menu creation does not restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Does nothing unless the service plays this playlist. When active it sets the time from
     * getPosition, showing 0:00 for -1, and restarts the 1000 ms updater while playing; the
     * buttons always follow the service's playing state.
     */
    private void refreshPlayerUi() {
        int position;
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is taken from the service only after trackTitleView was dropped, so a
                // title set by a broadcast is not overwritten on every refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Null or empty text is ignored; otherwise the single reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
}
