/*
 * Runs a radio-style screen that lists the tracks and streams of one playlist and controls their
 * playback through a separately running audio service. The playlist is either built directly from
 * resource arrays or loaded, expanded and saved by a playlist manager service, whose results come
 * back as local broadcasts. When the bound audio service refers to the same list, the activity
 * shares one Playlist object with it. Playback commands travel as intents started on the audio
 * service, and state, position, title and error updates return through receivers registered in
 * onStart and removed in onStop. Long-pressing a row opens a context menu whose group id selects
 * the action and whose item id carries the row position; it leads to track info dialogs, sharing,
 * downloads or a permission chain for setting a ringtone.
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the play, pause and stop buttons, and it is also the
 * list adapter's item-click and context-menu listener. A tap on a row therefore ends in playTrack,
 * and a long press ends in onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio173192 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance shares one helper; isParentReachable asks it whether the parent
     * screen can be reached, passing the fixed key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Set only when the audio connection reports the service and cleared in onDestroy. Until
     * binding completes it is null, which is why nearly every method checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Filled by the cache connection's onServiceConnected. Download and delete actions in the
     * context menu fall back to starting the cache service by intent when this is still null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * The running cache-state sync, if any; onStop cancels it so a finished task does not notify
     * an adapter after the screen stops.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState reads it from the
     * scroll view, onCreate restores it, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;

    /**
     * These six strings feed the sections of track info dialog 2; onPrepareDialog hides any
     * section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 means no accent colour chosen yet; onCreate replaces it with the app accent colour, and
     * the share fallback passes it when asking for the app name.
     */
    int themeColor = -1;

    /**
     * Track whose info is being looked up through progress dialog 3. It is saved as
     * "GettingTrackInfo" so a recreated activity can run the lookup again, and it is cleared once
     * the lookup ends, fails or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup returned no info; hasNewHtml compares against it so
     * the same stream is not queried again. It is volatile, so a write made on one thread is seen
     * by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Last text given to setTrackTitle, stored even when the title view is missing so
     * onSaveInstanceState can keep it across recreation.
     */
    private String statusText;
    private int toolbarColor;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; the first place that can
     * start playback consumes it and sets it false.
     */
    private boolean autoPlayOnStart;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) carried across permission dialogs, the
     * system settings screen and the permission callback; -1 means nothing is pending.
     */
    private int pendingWriteRequest = -1;
    /**
     * Playlist position the pending request applies to; -1 means none. It is cleared together with
     * pendingWriteRequest on every outcome.
     */
    private int pendingRequestArg = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set true when the framework asks for a non-configuration instance, and reset to false in
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Both control colours are replaced by applyThemeColor. activeControlColor becomes the toolbar
     * theme's accent colour derived from controlColor when such a theme exists.
     */
    private int controlColor = 0xdfffffff;
    private int activeControlColor = 0xdfffffff;
    /**
     * serviceConnected is true between onServiceConnected and disconnect. bindRequested is set as
     * soon as bindService is called, so onStart does not bind twice while a connection is still on
     * its way; onStop unbinds when either flag is set.
     */
    private boolean serviceConnected = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which context-menu entries appear and which selections are acted on. With
     * the values given here, ringtone, notification and alarm entries stay hidden while share is
     * offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the share menu item is forced into the toolbar with its own icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;
    /**
     * Flips on every blink tick, so the time view alternates between visible and invisible.
     */
    private boolean blinkState = false;

    /**
     * The refresh action, kept only when the menu was built with needRefresh set; expanding and
     * collapsing its action view shows and hides refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can show it once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the menu. It is set when the playlist can be expanded and
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * A no-argument Handler is tied to the looper of the thread constructing the activity, so
     * dialog work posted from lookup callbacks runs on that thread.
     */
    private final Handler handler = new Handler();
    boolean showingTrackInfo;
    private int displayRotation = -1;
    /**
     * Row to play once the service is bound, read from the launching intent's "AutoPlayTrack"
     * extra only on first creation; -1 means none.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The screen's playlist. When the service already holds the same playlist, this field is
     * pointed at the service's instance so the current index and player state are shared.
     */
    private Playlist playlist;
    private MetadataTask2 cacheBinding;

    private SeekBar seekBar;
    private TextView currentTimeView, trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef; get() may yield null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceConnected = true;
            // The UI is refreshed before any playlist handover, so titles and controls reflect
            // what the service was already doing.
            refreshPlaybackUi();
            // If the service is paused on this playlist, the elapsed time starts blinking to
            // signal the pause.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Reconciles the two playlists. An empty or missing service list receives ours. A list
            // that is the same playlist is adopted by this screen instead, and the adapter is
            // pointed at it so rows read the service's live state.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    @SuppressWarnings("unchecked")
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // The auto-play rules apply only when the service is idle for this screen:
                // stopped, or paused on another list. For example, when it is paused on this list,
                // both requests are dropped; when it is stopped and autoPlayTrack is 2, row 2
                // plays.
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (!(audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist))) {
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayTrack >= 0) {
                    // A specific row from the launching intent wins over the generic
                    // start-at-first-row request, and both flags are consumed here.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Stores the service and marks the cache as bound before any file operation runs on
            // it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file and then merges this screen's own cache file into the
            // service, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173192_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping cacheBound and cacheBinding on disconnect stops later code from treating
            // the lost service as live.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Brings the cache state of every playlist track in line with the files on
     * storage and with what the player is doing.
     */
    final class CacheSyncTask extends AsyncTask<Object,Object,Object> {

        /**
         * Must be set before execute: doInBackground reads the playlist and both services through
         * it straight away, on the worker thread.
         */
        Radio173192 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = owner.playlist;
            boolean updated = false;
            if (list != null && owner.audioCacheService != null) {
                // Storage and download permission are read once per run, so every row in this pass
                // is judged against the same snapshot.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean queueEnabled = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // The player-driven branch applies when the audio service is bound. If the
                    // service is on another list, an empty placeholder item stands in for the
                    // playing track, so no row here is treated as current.
                    boolean playingNow = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem playingItem = playingNow ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // Checking isCancelled on each pass lets onStop end a long sweep early instead
                    // of waiting for the whole list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackFile = item.uri;
                            boolean isCurrent = item.matches(playingItem);
                            // Brings the cached flag in line with the disk. A row flagged cached
                            // whose file is gone loses the flag. A DOWNLOADED row without the flag
                            // gains it if the file exists and otherwise drops to NONE. Either
                            // change marks the list for redraw.
                            if (owner.audioCacheService.isDownloaded(trackFile)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackFile);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && owner.cacheFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setCached(trackFile, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(trackFile, true);
                                    } else {
                                        owner.audioCacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued row starts downloading only when downloads are allowed,
                                // and only if the item is downloadable and not a live stream.
                                if (queueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingNow || !isCurrent)) {
                                    owner.audioCacheService.setStatus(trackFile, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current row takes the player's live state: STREAMING or PLAYING
                            // while sound plays, PAUSED when paused. In any other state the row
                            // keeps its status and the loop moves on.
                            if (playingNow && isCurrent) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    newState = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setStatus(trackFile, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk checks run. Each continue skips rows
                    // that need no change, so updated is set only when a cache record was really
                    // altered.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String trackFile = item.uri;
                            if (owner.audioCacheService.isDownloaded(trackFile)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(trackFile);
                                if (cacheItem.cached) {
                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setCached(trackFile, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cacheFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setCached(trackFile, true);
                                    } else {
                                        owner.audioCacheService.setStatus(trackFile, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is unboxed here; nothing is redrawn when the task was
            // cancelled, nothing changed, or the list view is gone.
            boolean updated = (Boolean)result;
            if (isCancelled() || !updated || owner.recyclerView == null) {
                return;
            }
            @SuppressWarnings("unchecked")
            AudioListAdapter adapter = (AudioListAdapter)owner.recyclerView.getAdapter();
            if (adapter == null) {
                return;
            }
            // A full data-set change is signalled because any row may have changed state during
            // the sweep.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Each tick swaps the time view between shown and hidden. It is started when playback pauses
     * and stopped, with the view left visible, on prepare, play, stop or onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Shows the player position and re-posts itself every 1000 ms for as long as the service
     * reports playing, so the ticks stop by themselves after a pause or stop. A position of -1
     * means none and is shown as "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            // When a seek bar exists the callback is scheduled on it, and onStop removes callbacks
            // from both the seek bar and the time view to cover either choice.
            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Null and empty names are rejected before touching storage. The full path comes from the
     * cache service, so a missing service also yields false.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Builds the share line. For example, title "Song" with album "A" and year "1999" but no
     * artist gives "Song (A, 1999)". When the item asks for its URL to be shared, the URL follows
     * after a space. With no title the URL alone is used. With neither, "" is returned, so the
     * callers fall back to the app name.
     */
    private String describeTrack(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                desc = title;
                // Another trace: title "Song" with only year "1999" skips both the album and
                // artist branches and gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    desc = desc + " (";
                    if (hasAlbum) {
                        desc = desc + album;
                        if (hasArtist) {
                            desc = desc + ", " + artist;
                        }
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasArtist) {
                        desc = desc + artist;
                        if (hasYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (hasYear) {
                        desc = desc + year;
                    }
                    desc = desc + ")";
                }
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.uri;
                }

            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        // The result is wrapped in the listening_to string, or is "" when desc is empty so the
        // callers fall back to the app name.
        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * The request is recorded first so every later step, including the system permission callback,
     * knows what to finish. If permission is already granted, the codes map to ringtone types: 1
     * gives ringtone, 2 notification, 3 alarm, passed as RingtoneManager types 1, 2 and 4.
     */
    private void requestStoragePermission(int requestCode, int arg) {
        pendingWriteRequest = requestCode;
        pendingRequestArg = arg;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setRingtone(arg, 1);
                    break;
                case 2:
                    setRingtone(arg, 2);
                    break;
                case 3:
                    setRingtone(arg, 4);
                    break;
            }
            pendingWriteRequest = -1;
            pendingRequestArg = -1;
            return;
        }
        // When the platform wants a rationale, a dialog explains first and its OK button issues
        // the system request with the stored code; cancel or dismissal clears the pending request.
        // Otherwise the system request is made directly, and either way the answer arrives in
        // onRequestPermissionsResult.
        boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (shouldShow) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dlg, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio173192.this,
                                    new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingWriteRequest);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingWriteRequest = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingWriteRequest = -1;
                    pendingRequestArg = -1;
                }
            };
            showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; onCreate passes 0 while track info is showing or pending and one day
     * otherwise. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.action.LOAD", null,
                this, Radio173192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173192_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives the result of a live-stream lookup. It first drops the task and pending track so a
     * later save no longer records a lookup in progress, then does the dialog work through the
     * handler.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String scInfo = "";
                    // The empty-info check compares identity with TrackInfo2.empty(), so only that
                    // shared instance or null counts as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With stream info, the song title follows the track title after a blank
                        // line, and the status, listener counts and bitrate are joined one per
                        // line into the stream section.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? (track.title + newLine + newLine + info.getSongTitle()) : track.title;
                        scInfo = getString(info.streamStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                    }
                    trackInfoShoutcast = scInfo;
                    // Stream lookups provide no artist, album or year, so these are cleared to
                    // hide their sections, and the description comes from the track itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Scroll resets to the top before dialog 2 opens, so a new track does not
                    // inherit the previous dialog's position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Before Android M the write-settings permission was granted at install time, so only M and
     * later need the runtime check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service is treated as a phone. PHONE_TYPE_NONE marks a device with
        // no voice radio, and on such a device setRingtone refuses the ringtone type.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back presses and taps outside.
        alert.setMessage(message).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Always explains before leaving the app. OK opens the system write-settings page for this
     * package with request code 50, and onActivityResult then checks the permission again and
     * moves on to the storage step.
     */
    private void requestWriteSettingsPermission(int requestCode, int arg) {
        pendingWriteRequest = requestCode;
        pendingRequestArg = arg;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intentDetail = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intentDetail.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intentDetail, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingWriteRequest = -1;
                        pendingRequestArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingWriteRequest = -1;
                pendingRequestArg = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the position
     * and state of the playlist the service is already playing.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing unless both the service and the new list exist. When the service has no
        // list yet, the new one is handed over without copying any position or state.
        if (audioService != null && newList != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Callers assign playlist to newList first, so this compares the service's list
                // with the new list itself. If they differ and are not even the same playlist, the
                // method returns and the service keeps its own list.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newList)) {
                        return;
                    }
                    // The service list's index is trusted only when its item matches the service's
                    // current item; otherwise the playing item is searched in the new list, first
                    // by item and then by URI. For example, a track at index 3 moved to index 5 is
                    // found and index 5 becomes current.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newList.indexOf(item);
                            if (index == -1) {
                                index = newList.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Player state is copied so the new list reports the same playing or paused state
                // as the list it replaces.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, then stores its name under
     * "PLAYLIST_MODE", which getPlaylistMode reads first. commit writes synchronously, so a reader
     * right after sees the new mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queuing a row
     * of toasts.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Unlike shuffle, repeat goes to the service through its setter; the choice is also stored
     * under "REPEAT_MODE" and, when a message is given, confirmed by toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True for any non-null URI other than the last one that returned no stream info. For example,
     * after a failed lookup for URI X, hasNewHtml(X) is false and dialog 3 shows the empty result
     * instead of querying again.
     */
    private boolean hasNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Pause is shown only when the service is playing this screen's own playlist; in every other
     * case play is shown. Button references are looked up lazily because onStop and layout changes
     * can leave them unset.
     */
    private void setPlayingControls(boolean playing) {
        boolean usePlayingControls = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usePlayingControls) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usePlayingControls) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static setter before the service is
     * started, because the intent carries only the file name. Completion arrives as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.action.SAVE", null,
                this, Radio173192_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173192_playlist.json");
        Radio173192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The view is looked up lazily, so time updates still work after the cached reference has been
     * dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * -1 asks for the control colour of the toolbar theme; if no theme is found, controlColor
     * keeps its previous value. The chosen colour then tints the play, pause and stop icons and
     * colours the title and time text.
     */
    private void applyThemeColor(int rgb) {
        if (rgb == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                rgb = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                controlColor = rgb;
            }
        } else {
            controlColor = rgb;
        }
        activeControlColor = controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            activeControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), controlColor);
        }
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives recreation even when the
     * view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid row, not a live
     * stream, and a phone radio for ringtone type 1. Only when all pass is the set-ringtone
     * service started with the item, the playlist folder and the type.
     */
    private void setRingtone(int trackPosition, int type) {
        String state = Environment.getExternalStorageState();
        if (!"mounted".equals(state)) {
            String what = ringtoneTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, what), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
        if (track == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (track.type.isLiveStream()) {
            String what = ringtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, what), Toast.LENGTH_LONG).show();
        } else if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /**
     * The index is set on the playlist before the service receives it, so the service starts from
     * that row. trackTitleView is cleared so refreshPlaybackUi fetches the now-playing text again.
     * If the service is not connected yet, the same play intent is also used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        @SuppressWarnings("unchecked")
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(trackIndex) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Maps RingtoneManager type constants to the name used in error toasts; any other type throws
     * IllegalArgumentException.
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

    private static String analyticsEventName() {
        // Evaluates to "radio_event".
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Seeds the manager with a playlist built from the path and current modes, then passes the
     * resource arrays so the service can build the full list. It asks for a save once expansion
     * ends and shows refresh progress until the PLAYLIST_EXPANDED or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio173192_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173192/radio_playlist_620622_614544_173192";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio173192_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173192_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173192_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173192_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173192_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173192_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the row stored under "listIndex" by savePlaybackState.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173192));
        } else {
            @SuppressWarnings("unchecked")
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int saved = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(saved);
            }
        }
        // Auto-play here follows the same rule as on connection: play only when the service is
        // stopped or paused on another list. A requested row is consumed even if it was not
        // played; when neither request is set the method returns early.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * A named preference file that holds the shuffle and repeat choices, kept apart from the
     * activity-private preferences used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored name wins; valueOf throws IllegalArgumentException if it does not match a
     * ShuffleMode constant. Without a stored value, the playlist's mode is used, then the
     * service's, and SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (stored != null) {
            mode = Playlist.ShuffleMode.valueOf(stored);
        }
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
     * Records the first fully visible row, or 0 when none is fully visible, for example on an
     * empty list or a row taller than the screen. When a playlist exists, its player state name
     * and current index are stored as well.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when both the service and the playlist exist and the service's list is the same
     * playlist as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Expanding the refresh item's action view shows progress; without the menu item yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service is bound and playing this screen's list. The title is
     * fetched only when the cached view reference was cleared, which happens in playTrack and
     * onStop.
     */
    private void refreshPlaybackUi() {
        if (audioService == null) {
            return;
        }
        if (!isPlayingCurrentPlaylist()) {
            return;
        }
        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            // Existing updater callbacks are removed before the new post, so repeated refreshes
            // leave a single one-second loop.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTime("0:00");
        }
        setPlayingControls(audioService.isPlaying());
    }

    /**
     * Each entry's group id names the action and its item id is the row position, which
     * onContextItemSelected decodes. Info (group 6) appears only when the row has an item;
     * ringtone (1) also needs a phone radio, while notification (2), alarm (3) and share (4)
     * depend only on their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean can = ringtoneEnabled;
            if (can && hasTelephony()) {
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
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
     * playback of that row.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173192_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Reachability of the parent screen is decided by the shared helper with the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the system write-settings page. If permission was granted and
        // a request is still pending, the flow moves on to the storage step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingWriteRequest != -1 && pendingRequestArg != -1) {
                    requestStoragePermission(pendingWriteRequest, pendingRequestArg);
                }
            } else {
                pendingWriteRequest = -1;
                pendingRequestArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist; pause and stop go straight
     * to the service. Previous and next go to the service only when it is playing this list;
     * otherwise only the local pointer moves and rows are redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode so the
            // toggle matches what was saved.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id != R.id.indicator_repeat) {
        } else {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
            // playlist or mode counts as OFF.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id holds the row position and the group id the action. An item id of -1 goes to the
     * superclass. Every branch that breaks out of the switch still reaches the final return true,
     * so only unknown groups and -1 report as unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem itemSelected;
        Intent intent;
        Intent startIntent;
        int id = item.getItemId();
        if (id != -1) {
            int itemId = item.getGroupId();
            // Groups 1 to 3 ask for write-settings permission first when it is missing, then
            // continue with the storage permission, carrying the row position along.
            if (itemId != 6) {
                switch (itemId) {
                    case 1:
                        if (ringtoneEnabled) {
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(1, id);
                            } else {
                                requestStoragePermission(1, id);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(2, id);
                            } else {
                                requestStoragePermission(2, id);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (!canWriteSettings()) {
                                requestWriteSettingsPermission(3, id);
                            } else {
                                requestStoragePermission(3, id);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        String shareText;
                        intent = null;
                        // Share sends plain text built by describeTrack; when that is empty, the
                        // "listening to" text with the app name is used instead.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(id);
                                if (track != null) {
                                    shareText = describeTrack(track);
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                                    }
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
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (itemId) {
                            // Group 11 downloads a track and plays it once ready. The play and
                            // playlist-load PendingIntents get separate IdGenerator request codes,
                            // so the system keeps them distinct. The download goes through the
                            // bound cache service or, failing that, a DOWNLOAD intent with
                            // auto-play enabled.
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(id);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist list = playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", id);
                                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                                        if (list != null) {
                                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", list.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio173192_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                                        }
                                        startIntent = Radio173192_PlaylistManager.createLoadIntent(this, "Radio173192_playlist.json");
                                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), startIntent, 0));
                                        PendingIntent onReady = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (onReady != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(track.uri, false, true, onReady);
                                            } else {
                                                intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                                                intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", onReady);
                                                startService(intent);
                                            }
                                            analyticsEventName();
                                            getActivityTitleForAnalytics();
                                            return true;
                                        }
                                        Toast.makeText(this,
                                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break;
                            // Group 12 only queues the download: directly when the cache service
                            // is bound, otherwise through a DOWNLOAD intent with auto-play off.
                            // Live streams and non-downloadable items are skipped.
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(id);
                                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(track.uri);
                                        } else {
                                            Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                                            cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                        }
                                        return true;
                                    }
                                }
                                break;
                            case 13:
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.getItem(id);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break;
                            // Groups 14 and 15 both just play the row.
                            case 14:
                            case 15:
                                playTrack(id);
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                break;
                            // Pause and stop act only when the service is on this playlist and the
                            // row is its current track, so a long press on another row cannot stop
                            // unrelated playback.
                            case 16:
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(startIntent);
                                    return true;
                                }
                                break;
                            case 17:
                                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoStart(false);
                                    startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(startIntent);
                                    return true;
                                }
                                break;
                            // Group 18 rewinds. For the current track the player position is reset
                            // as well as the stored progress; for any other row only the cache
                            // service's saved progress is set to 0. Rows are redrawn afterwards.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean updateDisplay = false;
                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoStart(false);
                                        audioService.resetPosition();
                                        if (audioCacheService != null) {
                                            audioCacheService.setProgress(playlist.getUri(id), 0);
                                        }
                                        updateDisplay = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setProgress(playlist.getUri(id), 0);
                                        updateDisplay = true;
                                    }
                                    if (updateDisplay) {
                                        @SuppressWarnings("unchecked")
                                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break;
                            // Group 19 deletes the cached file through the bound service, or
                            // through a DELETE intent when the service is not bound.
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(id);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(track.uri);
                                        } else {
                                            Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                                            startService(deleteIntent);
                                        }
                                        return true;
                                    }
                                }
                                break;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        break;
                }
            } else if (playlist != null) {
                // Group 6 records the track and opens progress dialog 3, whose preparation starts
                // the info lookup.
                itemSelected = playlist.getItem(id);
                if (itemSelected != null) {
                    pendingTrack = itemSelected;
                    showDialog(3);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local broadcast manager is obtained first, because onStart registers all receivers
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173192_activity_title);
        // The stub is inflated with the radio control layout, and clearing the inflated id leaves
        // the inflated view with its own layout id.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // setHasFixedSize lets the list skip relayout when only row contents change.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }
        boolean searching = false;
        // Restores track info and refresh state. The keys must match those written in
        // onSaveInstanceState. A pending lookup also counts as searching, which later makes the
        // playlist load ignore its age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            searching = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            searching = (pendingTrack != null ? true : searching);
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play row is read from the intent only on first creation, so a rotation does
            // not replay it.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch gives true, while a recreated activity or a launch from a
        // notification gives false.
        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, an expandable playlist is loaded through it, and a fixed one
        // is built here from the resource arrays and shown at once. When the manager is already
        // busy, only the refresh flags are set and its broadcast delivers the list later.
        if (!Radio173192_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173192_track_types, R.array.Radio173192_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist((showingTrackInfo || searching) ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio173192/radio_playlist_620622_614544_173192";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio173192_track_files,
                        R.array.Radio173192_track_titles, R.array.Radio173192_track_descriptions,
                        R.array.Radio173192_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Radio173192_track_types, R.array.Radio173192_track_files);
                playlistExpandable = isExpandable;
                needRefresh = isExpandable;
            }
            // If the manager is mid-expansion, refresh progress is shown straight away so the user
            // sees work in progress.
            if (Radio173192_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Rotation is read only when the window manager returns a display.
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColor to take colours from the toolbar theme until
        // onToolbarSwatchReady provides the real text colour.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view; closing it with OK or cancel clears showingTrackInfo so
        // it is not restored after recreation.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            // Dialog 3 is the indeterminate progress shown during a lookup. Cancelling it cancels
            // the task and removes the dialog, so the next showDialog(3) builds a fresh one and
            // onPrepareDialog starts a new lookup.
            case 3:
                ProgressDialog gettingTrackInfo = new ProgressDialog(this);
                gettingTrackInfo.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfo.setIndeterminate(true);
                gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return gettingTrackInfo;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share goes to the toolbar or is removed depending on shareAsAction; refresh survives
        // only when needRefresh is set, and any progress requested earlier is shown now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem item;
        if (shareAsAction) {
            item = menu.findItem(R.id.share);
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
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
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
        // The info lookup is cancelled and the service reference dropped, so late results cannot
        // reach a destroyed screen through these fields.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // goto_current_track only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Scroll position and state are saved before expanding, so the rebuilt list can return
            // to the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String shareText = "";
                AudioItem curTrack;

                // While the service is active its now-playing text is shared, unless it is the "no
                // track" text, followed by the URI of a remote current item. Otherwise the
                // playlist's current track is described, and with neither the app name is shared.
                if (audioService != null && audioService.isActive()) {
                    String npText = audioService.getNowPlayingText();
                    if (npText != null && npText.length() > 0 &&
                            !npText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, npText);
                    }
                    curTrack = audioService.getCurrentItem();
                    if (curTrack != null && curTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + curTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    curTrack = playlist.getCurrentItem();
                    shareText = describeTrack(curTrack);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            // Menu shuffle and repeat choices pass a null message, so no toast is shown, unlike
            // the on-screen toggles.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving in onPause keeps the list position and player state even if the process ends
        // while the screen is hidden.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it is shown: the title falls back to "no title", and each
        // of artist, album, year, stream info and description is hidden together with its heading
        // and divider when empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved offset is applied in a posted runnable because the new
                        // description text has not been laid out yet, so an immediate scrollTo
                        // could not reach it.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    scrollView.scrollTo(0, trackInfoScrollY);
                                                }
                                            });
                        }

                    }
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 starts the lookup for pendingTrack. Without a track, the dialog
            // is removed through the handler instead.
            final AudioItem track = pendingTrack;
            if (track != null) {
                boolean isStream = track.type.isLiveStream();
                // Live streams are queried for stream info unless this URI already failed, in
                // which case the dialog shows the empty result straight away. An empty or null
                // answer records the URI as failed.
                if (isStream) {
                    if (hasNewHtml(track.uri)) {
                        pendingTrack = track;
                        StreamInfoTask2 getInfo = new StreamInfoTask2(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {
                                if (info == null || info == TrackInfo2.empty()) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, info);
                            }
                        });
                        trackInfoTask = getInfo;
                        getInfo.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackInfo2.empty());
                    }
                } else {
                    pendingTrack = track;
                    // Collects results for non-stream tracks. Artist, album and year come from the
                    // lookup, the title falls back to the track's own title when empty, and the
                    // dialog swap is posted to the handler. Cancel and error only remove the
                    // progress dialog.
                    class MetadataReceiver implements TrackInfoTask.ErrorListener, TrackInfoTask.CancelListener {
                        @Override
                        public final void onTrackInfo(TrackInfo2 info) {
                            trackInfoTask = null;
                            pendingTrack = null;
                            String title = "";
                            if (info != null) {
                                title = info.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                            } else {
                                trackInfoArtist = "";
                                trackInfoAlbum = "";
                                trackInfoYear = "";
                            }
                            trackInfoShoutcast = "";
                            trackInfoDescription = "";
                            if (title == null || title.length() <= 0) {
                                title = track.title;
                            }
                            trackInfoTitle = title;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        showDialog(2);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onCancelled() {
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }

                        @Override
                        public final void onError(MetadataException throwable) {
                            trackInfoTask = null;
                            pendingTrack = null;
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
                    MetadataReceiver receiver = new MetadataReceiver();
                    // Assets are read through a file descriptor opened from the APK assets, with
                    // the playlist folder prefixed when set. For example, folder "music" and URI
                    // "a.mp3" give "music/a.mp3". Other tracks are queried by URI.
                    boolean realFile = false;
                    realFile = track.isAsset();
                    if (realFile) {
                        MetadataTask getInfo = new MetadataTask(receiver);
                        trackInfoTask = getInfo;
                        try {
                            String file = track.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            getInfo.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask getInfo = new StreamInfoTask(receiver);
                        trackInfoTask = getInfo;
                        getInfo.execute(new String[]{track.uri});
                    }
                }
            } else if (handler != null) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 map to ringtone types 1, 2 and 4 when the first result is a grant; a denial
        // does nothing. The pending request is cleared whatever the outcome, including codes
        // passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestArg, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingWriteRequest = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the screen refreshes the ads and brings an expandable playlist up to date:
        // a manager status of EXPANDED triggers another expansion, and SAVED triggers a reload
        // with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio173192_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way before deferring to the superclass.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is saved only while a lookup runs, and the scroll offset is read only
        // while the info dialog is showing and its scroll view exists.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action unless a connection exists or is already requested;
        // onServiceConnected completes the setup.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, matching onStop,
        // which unregisters it and nulls the field so the next start registers it again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshing here brings the controls up to date when the service was already bound before
        // this start.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio173192_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The blinker is stopped and the time view left visible, so the screen does not come back
        // with the time hidden mid-blink.
        if (blinker != null) {
            blinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Unbinds whenever a bind was requested, even if the connection has not arrived yet, and
        // resets both flags so onStart binds again.
        if (serviceConnected || bindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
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
        // Cached view references are dropped so later updates look the views up again, and refresh
        // progress is hidden because its action view may be rebuilt.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means the toolbar gave no colour, so the controls keep theirs; the
        // text colour always goes to applyThemeColor, where -1 falls back to the toolbar theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Its onReceive takes no action on any intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another list's playback does not change this screen.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String text;
            int seekPosition;
            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // The state arrives as an enum name and is parsed with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                    // Preparing shows the now-playing title and the pause button, stops any
                    // blinking and resets time and seek bar to zero before sound starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the time and seek bar and shows play. The title is cleared
                    // unless it already shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayingControls(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the UI, which also restarts the one-second position
                    // updater, and ends any blinking left over from a pause.
                    case Playing:
                        refreshPlaybackUi();
                        setPlayingControls(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        setPlayingControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's playing indicator
                // matches the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // The position extra defaults to 0 when missing and updates the seek bar, when one
                // exists, and the time text.
                if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else {
                    if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                        // An empty text becomes the "no track" text. While the service is stopped,
                        // a new text is blanked unless the title already shows "no track", so a
                        // stopped player does not show a stale title.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.no_track);
                        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                        setTrackTitle(text);
                    } else {
                        // Track changes need no handling here; errors show their message in the
                        // title line when one is given.
                        if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                                text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                                if (text != null) {
                                    setTrackTitle(text);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playing;

            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before the playlist
                // field is replaced: true when the service has no list or holds the same playlist
                // as the old field.
                playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist list = Radio173192_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // The loaded list starts with repeat OFF and the stored shuffle mode. It is
                    // then synced to the service, shown, saved back through the manager, and
                    // handed to the service if it was using the old one.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // After the reload, a service paused on this list makes the time blink again,
                    // as on connection.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else {
                if ("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // When no saved playlist could be loaded, the list is expanded from resources
                    // instead.
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        // An expanded list is handled like a loaded one but is not saved again
                        // here; refresh progress is hidden whether or not a list came back.
                        playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                        Playlist list = Radio173192_PlaylistManager.getCurrentPlaylist();
                        if (list != null) {
                            playlist = list;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;
                            syncServicePlaylist(playlist);
                            updatePlaylistView();
                            if (playing) {
                                audioService.setPlaylist(playlist);
                                audioService.playerType = 3;
                            }
                        }
                        hideRefreshProgress();
                    } else {
                        if ("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.ERROR".equals(action)) {
                                // Only an expansion error hides refresh progress; load and save
                                // errors need no UI change here. The status name is parsed with
                                // valueOf.
                                String stateString = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                                if (stateString != null) {
                                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
                                    switch (status) {
                                        case ERROR_SAVING:
                                        case ERROR_LOADING:
                                            break;
                                        case ERROR_EXPANDING:
                                            hideRefreshProgress();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither the success nor the error broadcast triggers any action.
            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /** Clears the track info fields before a lookup's result fills them. */
    void resetTrackInfoState() {
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    void prepareTrackInfoDialog() {
        // Resets the dialog scroll offset so the next info dialog opens at the top.
        trackInfoScrollY = 0;
    }

    /** Shows the track info fields in the info dialog's views, once the dialog has them. */
    void updateTrackInfoViews() {
        // Writes the six fields straight into the dialog's text views; setText with null shows
        // empty text. Unlike onPrepareDialog, no section is hidden here.
        if (trackInfoView != null) {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            ((TextView)trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
            ((TextView)trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
            ((TextView)trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
            ((TextView)trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
            ((TextView)trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
        }
    }
}
