/*
 * Runs the radio screen: a list of stations or tracks with play, pause and stop controls that
 * drive a separately running AudioService and mirror its state. onCreate either builds the
 * playlist straight from resource arrays or asks Radio173231_PlaylistManager to load or expand it,
 * and the manager's results come back as local broadcasts to PlaylistManagerReceiver, which
 * installs the playlist and hands it to the service. onStart binds the audio service and registers
 * three broadcast receivers; onStop undoes those steps, saves the playlist and drops cached views.
 * Playback state, position and now-playing text arrive as broadcasts to AudioServiceReceiver,
 * while the shared playlist field, the service reference and one-shot autoplay flags tie the paths
 * together. Row context menus add a track info dialog, sharing, ringtone setting behind runtime
 * permissions, and cache downloads.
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
 * Activity for one radio playlist. It is its own click listener for the play, pause and stop
 * buttons, and it receives row clicks and context menu creation from AudioListAdapter. The
 * playlist field is shared by the UI, the broadcast receivers and the service connection, so any
 * of them can replace it while the others read it.
 */
public class Radio173231 extends MivorioActivity
implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns broadcasts from AudioService into UI updates: playback state switches the play and
     * pause buttons, the blinking clock and the title; position updates the seek bar and clock;
     * now-playing text and errors go to the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is also false while audioService or playlist is still null, so
            // broadcasts that arrive before the service is bound or the playlist is installed are
            // dropped as well.
            if (!isPlayingThisPlaylist()) {
                // don't do anything if playing from a different playlist
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // The state travels as the enum constant's name. Enum.valueOf throws
                // IllegalArgumentException for a name that is not a PlaybackState constant and
                // NullPointerException when the extra is absent.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows the play button and starts the blinker, which toggles the clock
                    // text on and off until a later state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    // refreshPlaybackUi runs first so the clock and progress updater are re-armed;
                    // the blinker is then stopped and the clock forced visible, because the
                    // blinker may have left it hidden mid-toggle.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // A new track is being prepared, so the title takes the service's now-playing
                    // text, the pause button is shown as for playing, and the seek bar and clock
                    // restart at 0 and "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // onStop sets seekBar to null, so it is looked up again here before being
                    // reset to 0.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked only when it currently shows something other than
                        // the no_track string. Example: statusText "Song" becomes ""; statusText
                        // equal to no_track stays as it is; a null statusText is left untouched.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // After any state change the whole list is redrawn so each row's play state
                // follows the service. recyclerView is set in onCreate, before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent. Both branches format the same
                // value for the clock; only the first also moves the seek bar.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // Empty or absent text shows the no_track string instead. When the service is
                // stopped and the title currently shows anything but no_track, the new text is
                // replaced by "" so a stopped player shows a blank title. Example: state Stopped,
                // title "Song", broadcast "Song 2" gives "".
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; a broadcast without a message leaves the previous
                // title in place.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from Radio173231_PlaylistManager: a loaded or expanded playlist is
     * installed, adjusted and pushed to the service; a failed load falls back to expanding from
     * resources; errors only affect the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before the playlist field is replaced, so
                // isSamePlaylist compares against the playlist this activity had before the load.
                // It is true when the service has no playlist or is already on this one.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loaded playlists always start with repeat OFF. Shuffle comes from
                // getPlaylistMode, which reads PLAYLIST_MODE from preferences and only falls back
                // to the old playlist's mode when nothing is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager passes the result through a static holder rather than the intent. A
                // null result leaves the current playlist as it is and the broadcast has no
                // further effect.
                Playlist loadedPlaylist = Radio173231_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current index and player state onto
                    // the new object when the service is on the same playlist, so the highlighted
                    // row follows what is actually playing.
                    syncServicePlaylist(playlist);

                    // update the playlist view and save the playlist
                    // so it will be fully expanded for later use.
                    refreshPlaylistView();
                    savePlaylist();

                    // Only when the service had no playlist or was on this one is it handed the
                    // new object, so a service playing a different playlist is not switched over.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blinker, so a paused player needs it
                    // restarted here after the list has been rebuilt.
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        // if we were paused, start blinking again.
                        if (blinker != null)
                            blinker.start();
                    }
                }

            }

            else if ("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist: build it from the resource arrays instead.
                // expandPlaylist also starts the refresh spinner, which PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING error later hides.
                expandPlaylist();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because the
                // expand request already asked the manager to save after expanding, and the
                // blinker is not restarted.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio173231_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // update the playlist view
                    refreshPlaylistView();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager's static playlist is null, so a
                // failed expansion does not leave it running.
                hideProgress();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus constant name; a missing extra is
                // ignored, and an unknown name makes valueOf throw.
                String errorString = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(errorString);
                    // Only ERROR_EXPANDING needs a UI response, since only expansion shows the
                    // spinner; saving and loading errors are ignored.
                    switch (errorStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ringtone results need no handling here
            intent.getAction();
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with the
     * player. doInBackground walks the playlist, corrects cached flags and statuses through the
     * cache service, and returns a Boolean saying whether any row changed; onPostExecute, on the
     * UI thread, redraws the list when that is true and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity whose playlist, audioService and audioCacheService are read from the
         * background thread; it must be assigned before execute, because doInBackground
         * dereferences it at once.
         */
        Radio173231 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean shouldRefreshListView = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // list is not redrawn.
            if ((activity.playlist == null) || (activity.audioCacheService == null))
            {
                shouldRefreshListView = false;
            }
            else {
                // When storage is unavailable every fileExists check below is false, so items
                // marked cached are unmarked and downloaded items are reset to NONE.
                boolean cachingOn = NetworkState.isStorageAvailable();
                boolean downloadingAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // currentItem is the service's current item only when the service is on this
                    // playlist; otherwise AudioItem.empty() is what each row is matched against.
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Cancellation is checked before each item, so cancel(true) from onStop
                        // ends the loop between items rather than mid-update.
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);

                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // An item flagged cached whose file is gone is unflagged. Example:
                            // cachingOn true, fileName "a.mp3", but the file at
                            // getFilePath("a.mp3") does not exist, so setCached(url, false) and a
                            // redraw.
                            if (cacheItem.cached) {
                                boolean fileExists = cachingOn && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setCached(url, false);
                                    shouldRefreshListView = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download not yet flagged cached is flagged when its
                                // file exists and reset to NONE when it does not; either way the
                                // row changes and the list is redrawn.
                                boolean fileExists = cachingOn && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setCached(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                shouldRefreshListView = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items are downloaded only when downloading is allowed and the
                            // item is downloadable and not a live stream; other queued items stay
                            // queued.
                            if (downloadingAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING status left on a row that is no longer
                                // the service's current item is turned into STOPPED.
                                if (!isPlayingPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    shouldRefreshListView = true;
                                }
                            }
                        }
                        // The current row's status is rewritten from the live player on every
                        // pass, whether or not its url is downloaded: STREAMING or PLAYING while
                        // playing, PAUSED while paused; a stopped player leaves the status as it
                        // is.
                        if (isPlayingPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                shouldRefreshListView = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                shouldRefreshListView = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; no playback status
                    // is touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String url = item.uri;

                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                boolean fileExists = cachingOn && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setCached(url, false);
                                    shouldRefreshListView = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cachingOn && (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setCached(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                shouldRefreshListView = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask passes Object between doInBackground
            // and onPostExecute.
            return new Boolean(shouldRefreshListView);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean shouldRefreshListView = (Boolean)result;
            // A task cancelled after finishing its background work does not touch the list.
            if (!isCancelled() && shouldRefreshListView) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * -1 means not resolved yet. onCreate fills it from AppInfo.
     */
    int accentColor = -1;
    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Colour for the control icons, title and clock; applyToolbarTheme, called at the end of
     * onCreate, replaces it when the toolbar theme yields a colour.
     */
    private int textColor = -536870913;
    private int accentTextColor = -536870913;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is not found. It is saved
     * in the instance state and compared with the no_track string by the receiver.
     */
    private String statusText;
    /**
     * The playlist shown in the list. It can be replaced by the manager's loaded or expanded
     * object, or by the service's own object when the service is already on the same playlist.
     */
    private Playlist playlist;
    /**
     * True when the resource playlist needs expansion by the manager; onRestart and onStop only
     * reload and save the playlist when it is set.
     */
    private boolean playlistExpandable;
    /**
     * A spinner request waiting for the refresh menu item; onCreateOptionsMenu applies it once the
     * item exists.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * One-shot request to play the first track once both the playlist and the service are ready.
     * It is true only on a fresh start that did not come from a notification and is cleared after
     * it has been acted on.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Ringtone request code (1, 2 or 3) and row index kept across the write-settings screen and
     * the permission prompt; -1 means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so a new message replaces the text of the previous one.
     */
    private Toast toast = null;

    /**
     * serviceBound is set when the connection arrives; serviceStarting is set when a bind is
     * requested. Together they keep onStart from binding twice and let onStop unbind even before
     * the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private MetadataTask2 cacheObserver;

    private boolean cacheBound;
    /**
     * Null until cacheConnection connects; context menu actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;

    /**
     * Gate the ringtone, notification, alarm and share context menu entries and the handling of
     * their selections.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    /**
     * Phase of the paused-clock blink; the blinker flips it on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It takes priority over
     * autoPlayOnStart and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * True while the track info dialog (id 2) is showing; saved across recreation and cleared by
     * its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The metadata fetch in progress; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Scroll offset of the track info dialog, saved in onSaveInstanceState and reapplied when the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog; onPrepareDialog hides each section whose field is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved in the instance state, and onCreate treats a
     * restored value as a fetch in progress.
     */
    AudioItem pendingTrack;
    /**
     * Url of the last live stream whose info came back empty; isNewUrl compares against it so the
     * same stream is not fetched again.
     */
    volatile String lastBadUrl;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null before the menu is created or when the item was removed.
     */
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Bound to the main thread's looper, since the activity is constructed there; fetch callbacks
     * post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls,
     * reconciles playlists and runs any pending one-shot autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes out of the binder's serviceRef and can be null; every later
            // use in this method is guarded.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }
            // If the service already holds a non-empty copy of this playlist, the activity adopts
            // the service's object so both share the current index and state. If the service has
            // no playlist or an empty one, it is given the activity's. A service on a different
            // non-empty playlist is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // setAutoStart(false) is set alongside each handover here; in the adopt branch
                    // above too.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track wins over autoplay-from-start, and both are cleared so they
                // fire only once. As in refreshPlaylistView, a track starts only when the service
                // is stopped, or paused on another playlist.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND other playlist).
                // Example: paused on this playlist gives false, so a paused session is not
                // restarted from another track.
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !isSame;
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    // Returning here skips the autoPlayOnStart branch, so at most one autoplay
                    // runs per connection.
                    return;
                }
                if (autoPlayOnStart) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects the cache data file and merges this
     * screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first so that loadAndMerge adds this screen's
            // entries into that file rather than into whichever was active before.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173231_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheObserver is dropped with the connection.
            cacheObserver = null;
        }
    };

    // toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens while the clock view is unknown. Otherwise blinkOn true shows the
            // clock and false hides it, then the phase flips, so successive ticks alternate
            // visible and invisible.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while playing, moving the seek bar and clock. It reposts
     * itself on the seek bar, or on the clock view when there is no seek bar, and stops reposting
     * once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the clock shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next tick is scheduled only while playing; refreshPlaybackUi starts it
                    // again and onStop removes it from both views.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the analytics event name; "Radio" lower-cased plus "_event" gives "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * From Android 6 (API 23) writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts a rebuild of the playlist from resource arrays: an unexpanded skeleton is placed in
     * the manager's static holder, the manager service is started with the EXPAND action and the
     * resource ids, and the refresh spinner starts. The result comes back as PLAYLIST_EXPANDED or
     * ERROR.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173231_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173231/radio_playlist_620622_614544_173231";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The skeleton is installed before startService, so the manager finds it when it handles
        // the EXPAND intent.
        Radio173231_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173231_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173231_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173231_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173231_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173231_playlist.json");
        // The manager is asked to save once expansion finishes, so the next start can load the
        // JSON file instead of expanding again.
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist JSON, passing the maximum age allowed. The reply
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.action.LOAD", null, this, Radio173231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173231_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Puts the current playlist in the manager's static holder, then starts the SAVE action that
     * writes the JSON file.
     */
    void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.action.SAVE", null, this, Radio173231_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173231_playlist.json");
        Radio173231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the refresh spinner by expanding the item's action view. Before the menu exists,
     * refreshSpinning records the request so onCreateOptionsMenu can apply it later.
     */
    void updateRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and drops any pending spinner request.
     */
    void hideProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Preferences file shared under this name, holding PLAYLIST_MODE and REPEAT_MODE. It is
     * distinct from getPreferences, the activity's private file that holds the list position.
     */
    SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True when there is no TelephonyManager at all or the device reports a phone type other than
     * NONE. The ringtone entry and the ringtone action both require it.
     */
    boolean isPhoneAvailable() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Example: title "Song", artist "Ann", no album, year "1999", url "u" gives listening_to with
     * "Song (Ann, 1999) u". With no title only the url is used. A null item, or one with neither
     * title nor url, gives "".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Builds the bracketed part in the order artist, album, year joined by ", ".
                // Example without an artist: title "Song", album "LP", year "1999" gives "Song
                // (LP, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        // Without an artist the album leads, and year follows after ", " when
                        // present.
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items also get their uri after a space, so a shared link can be followed.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                description = title;
            }
            else {
                // With no title the uri alone is used; a null or empty uri leaves the description
                // empty.
                title = item.uri;
                if ((title != null) && (title.length() > 0)) {
                    description = item.uri;
                }
            }
        }
        // An empty description is returned as "" rather than wrapped in listening_to, so callers
        // can substitute the app name.
        if (description.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist as this activity's.
     */
    boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // keeps the service's playlist in step with a freshly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to the activity's playlist field
                // (callers assign that field to newPlaylist first) and is a different playlist
                // altogether, the method returns before setPlaylist, so the service keeps playing
                // its own list.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item; otherwise the item is looked up in the new playlist by item
                    // and then by uri. Example: old index 4 now holds another item, the current
                    // item is found at 2, so index 2 is used.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(
                                    oldPlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Whenever the service had a playlist, its playback state is copied so the rows
                // show the right play state.
                newPlaylist.playerState = audioService.getState();
            }
            // tell the service about the playlist
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows live stream info. It may be called from a fetch task's thread, so the task fields are
     * cleared at once and the dialog work is posted to the main thread, where the progress dialog
     * (3) is removed and the info dialog (2) shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                String infoString = "";
                // No info: only the item title is shown, the stats section stays empty, and the
                // url is remembered as bad below.
                if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                    trackInfoTitle = item.title;
                }
                else {
                    String sep = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, two line
                    // separators, then the song. Example: "Station" and "Tune" give "Station", a
                    // blank line, then "Tune".
                    trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                            ? (item.title + sep + sep + trackInfo.getSongTitle())
                            : item.title;
                    // Stats are one line each, joined by the system line separator: status (online
                    // when streamStatus is non-zero), current and unique listeners, peak, maximum
                    // and bitrate.
                    infoString = getString(trackInfo.streamStatus != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + sep +
                            getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                            + sep +
                            getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                            + sep +
                            getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                            + sep +
                            getString(R.string.metadata_bitrate, trackInfo.bitrate);
                }

                trackInfoShoutcast = infoString;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // Remembering the url makes isNewUrl false for it, so opening info for the same
                // stream again shows the empty dialog without another fetch.
                if ((trackInfo == null) || (trackInfo == TrackInfo2.empty())) {
                    lastBadUrl = item.uri;
                }
            }
        });
    }

    /**
     * Blanks every text field of the track info dialog; scroll offset and showingTrackInfo are
     * left as they are.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void updateTrackInfoFields() {
        // onPrepareDialog fills the dialog's views from the trackInfo fields; new info starts at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the fetch task and the item being fetched.
     */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /**
     * A null url is never new. While lastBadUrl is null, any non-null url is new.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    // Android 6 runtime permissions
    private void showPermissionDialog(String explanation,
                                             DialogInterface.OnClickListener onClickListener,
                                             DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back or outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
            .setMessage(explanation)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Asks the user to allow writing system settings, which setting a ringtone needs. The code and
     * row index are stored first so onActivityResult (request 50) can resume the request once the
     * settings screen returns.
     */
    void showWriteSettingsDialog(int code, int index) {
        pendingRequestCode = code;
        pendingItemIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that grants this package permission to
                                // modify settings.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, drops the pending request so a
                                // later result does not act on it.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Sets row index as ringtone (code 1), notification sound (2) or alarm sound (3). With storage
     * write permission it acts at once and clears the pending request; otherwise it asks for the
     * permission and keeps the request for onRequestPermissionsResult.
     */
    void requestRingtonePermissions(int code, int index) {
        pendingRequestCode = code;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
            // Codes other than 1 to 3 do nothing here but still clear the pending request below.
            switch (code) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
        else {
            // The rationale is shown only when Android reports the user has declined before;
            // otherwise the system prompt appears directly.
            boolean showRationale =
                    ActivityCompat.shouldShowRequestPermissionRationale(Radio173231.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from pendingRequestCode at
                                        // click time; it still equals code unless another request
                                        // replaced it meanwhile.
                                        ActivityCompat.requestPermissions(Radio173231.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                // Passing code as the request code lets onRequestPermissionsResult map the answer
                // back to the ringtone type.
                ActivityCompat.requestPermissions(Radio173231.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService. The checks run in order: external storage
     * mounted, a playlist, a valid index, not a live stream, and for the ringtone type a
     * phone-capable device; each failure shows a long toast and stops.
     */
    private void setAsRingtone(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index, such as -1 from a cleared pending request, yields null and the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Wi-Fi-only devices may still set notification and alarm sounds; only the
                    // ringtone type is refused.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's asset folder and the RingtoneManager type go to the
                    // service; its result broadcasts reach SetRingtoneReceiver.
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any type other than ringtone, notification
     * or alarm throws IllegalArgumentException; the shown callers pass only those three.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The Toast is created once and its text replaced afterwards, so quick successive
            // messages update one toast.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns the stored shuffle mode; with nothing stored it falls back to the playlist's mode,
     * then the service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // Example: "SHUFFLE" stored gives SHUFFLE even if the playlist is sequential, because the
        // preference wins.
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's copy, which may be
     * a different object, then persists it and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        // The service's playlist is updated too, so playback order changes without a restart.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so a following getPlaylistMode reads the new value.
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service's setter and directly on the activity's
     * playlist, then stores its name under REPEAT_MODE and optionally toasts.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
     * Exactly one of play and pause is visible when both buttons exist: pause only when playing is
     * true and the service is on this playlist. Buttons are looked up lazily because onCreate may
     * not have found them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The view is looked up on first use and cached; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text survives in saved state even if
     * the view is not found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts the playlist into the list: the adapter is created with the radio row layout the first
     * time and given the new playlist afterwards. It then restores the saved scroll position and
     * runs any pending one-shot autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173231));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from the activity's private preferences, written by savePlaybackState; 0
        // when never saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service the autoplay flags are kept, so onServiceConnected can act on them
        // later.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Returning here leaves autoPlayOnStart false as it was; the flag is cleared below
                // only after an autoplay check.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and current index in
     * the activity's private preferences. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible. Position 0 is stored instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Example: a paused playlist on track 3 stores "Paused"-style state name
                        // and currentTrack 3; refreshPlaylistView reads back only listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Brings the controls in line with the service, but only when the service is on this playlist.
     * Active players get their clock and a freshly scheduled progress updater; inactive ones show
     * "0:00". The buttons follow isPlaying in either case.
     */
    private void refreshPlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is reloaded only when trackTitleView is null, which onStop and
                // playTrack arrange so a new track's text replaces the old one.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing before posting keeps a single pending progressUpdater, so repeated
                    // calls do not stack several once-a-second loops.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // menu OnClickListener
    @Override
    public void onClick(View view) {
        // Routes clicks by view id; stop, play and pause need a service, while previous and next
        // can move the selection locally.
        if (view == null) return;

        int viewId = view.getId();
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is on this playlist it moves to the previous track itself;
            // otherwise only the local selection moves and the list redraws, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL, including SHUFFLE, toggles back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Without a playlist, or with a null repeat mode, the current mode counts as OFF.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            String announce = null;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each new mode in a
            // toast.
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    announce = getString(R.string.repeating_current_song);
                    break;

                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    announce = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    announce = getString(R.string.repeat_is_off);
                    break;
            }
            setRepeatMode(mode, announce);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the row index and the group id the action, as set in
        // onCreateItemContextMenu.
        int index = menuItem.getItemId();
        // Items with id -1 are not row actions and go to the base class.
        if (index == -1) return super.onContextItemSelected(menuItem);
        switch (menuItem.getGroupId()) {
            case 6: // track info
                // Track info first shows the progress dialog (3); onPrepareDialog then starts the
                // fetch for pendingTrack.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        pendingTrack = item;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                // Each sound type needs the write-settings grant before the storage permission is
                // checked; without it the settings dialog stores the request and resumes it later.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermissions(1, index);
                    }
                    else {
                        showWriteSettingsDialog(1, index);
                    }
                    return true;
                }
                break;

            case 2: // notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermissions(2, index);
                    }
                    else {
                        showWriteSettingsDialog(2, index);
                    }
                    return true;
                }
                break;

            case 3: // alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermissions(3, index);
                    }
                    else {
                        showWriteSettingsDialog(3, index);
                    }
                    return true;
                }
                break;

            case 4: // share
                // Sharing sends plain text describing the row; an item without title or uri falls
                // back to listening to the app name.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String description = describeItem(item);
                            // describeItem returns "" only for items with neither title nor url.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else {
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

            // Audio context menu
            case 11: // DownloadItem
                // Downloads the item and plays it afterwards. A play PendingIntent aimed at
                // AudioService carries the track index, player type, playlist id, manager action
                // prefix, title and a nested PendingIntent that reloads the saved playlist JSON.
                if ((playlist != null)) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from IdGenerator.next(), since
                        // Android treats PendingIntents that differ only in extras as the same
                        // one.
                        int intentCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String intentTitle = item.title;
                        Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio173231_PlaylistManager.getActionPrefix());
                        if (intentTitle != null && !intentTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", intentTitle);
                        }
                        // The reload intent lets the service recover the playlist from the saved
                        // JSON file if it no longer holds it.
                        Intent loadIntent = Radio173231_PlaylistManager.createLoadIntent(this, "Radio173231_playlist.json");
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, intentCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true starts the service and carries
                            // the play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12: // CacheItem
                // Caching only: the same download without the autoplay intent, with AUTOPLAY false
                // on the intent path.
                if ((playlist != null)) {
                    AudioItem item = playlist.getItem(index);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if ((audioCacheService != null)) {
                            audioCacheService.downloadFile(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13: // CancelCaching
                // Cancelling needs the bound cache service; there is no intent path for it.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case 14: // DownloadAndPlay
            case 15: // PlayOnline
                // Both the download-and-play and play-online entries use playTrack, which lets the
                // service decide how to play the item.
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16: // Pause
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17: // Stop
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18: // reset progress
                // On the current track the service's position is reset and the stored progress
                // zeroed; on any other track only the stored progress is zeroed, which needs the
                // cache service.
                if ((audioService != null) && (playlist != null)) {
                    boolean shouldRefreshList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if ((audioCacheService != null)) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        shouldRefreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        shouldRefreshList = true;
                    }
                    // When the adapter is null the case still ends in the return true below.
                    if (shouldRefreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19: // DeleteCachedFile
                // Deleting goes through the bound cache service, or a DELETE intent when it is not
                // bound.
                if ((playlist != null)) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        if ((audioCacheService != null)) {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every listed group ends here or earlier with true, including those whose gates failed;
        // only unknown groups and id -1 reach the base class.
        return true;
    }

    /**
     * Builds the row menu. Each entry uses the action as group id and the row index as item id,
     * which onContextItemSelected decodes. Invalid rows get no menu entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        Playlist currentPlaylist = playlist;
        if ((currentPlaylist != null) && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone-capable device; the other sound entries do
            // not.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Creates dialog 2, the track info dialog whose views onPrepareDialog fills, and dialog 3, the
     * indeterminate progress shown while info is fetched. Both leave showingTrackInfo or the fetch
     * state consistent when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
										showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
							}
						})
						.create();
            case 3: {
                // The progress dialog is created afresh after each removeDialog(3), so
                // onPrepareDialog starts a new fetch for every show.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs cancels the task with interruption and
                        // discards the dialog; without a task only the dialog closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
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
     * Applies a foreground colour to the controls. -1 means derive it from the toolbar theme's
     * control colour; when no such theme exists, textColor keeps its value.
     */
    void applyToolbarTheme(int color) {
        // Example: onCreate passes -1, so the colour comes from the theme; onToolbarSwatchReady
        // later passes the swatch colour, which is used as is.
        if (color == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
                this.textColor = color;
            }
        }
        else {
            this.textColor = color;
        }
        // The accent text colour starts equal to the text colour and is replaced by the theme's
        // accent when a toolbar theme exists.
        accentTextColor = this.textColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }

        // set the icon colors
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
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
    protected boolean isParentReachable () {
        return helper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173231_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request 50 returns from the write-settings screen. If the grant was given and a request is
     * pending, the ringtone flow resumes; otherwise the pending request is dropped. The base class
     * is called for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case 50:
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermissions(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and the controls bar, restores dialog and spinner state, reads autoplay intent
     * extras, and starts getting the playlist: from the manager when expandable, built in place
     * otherwise, or left to a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173231_activity_title);

        // The stub in the shared layout becomes the radio controls; a failed inflate hides the
        // stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id rather than taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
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
        // recyclerView is assumed non-null from here on by receivers, clicks and playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true when the info dialog was showing or a fetch was in
        // progress, which later makes the playlist load ignore stale age.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means the progress dialog will be shown again and its fetch
            // restarted.
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation
            // does not start the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay from the first track applies only to a fresh launch that did not come from the
        // playback notification.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise it is built now from the four resource arrays and shown directly.
        if (!Radio173231_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173231_track_types, R.array.Radio173231_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved playlist may be up to 86400000 ms (24 hours) old; while track info is
                // showing or being fetched the limit passed is 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // Non-expandable playlists are built synchronously here with the same path, modes
                // and owner as expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173231/radio_playlist_620622_614544_173231";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Radio173231_track_files, R.array.Radio173231_track_titles, R.array.Radio173231_track_descriptions, R.array.Radio173231_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already busy, for example after recreation during a load, so its
            // broadcasts will deliver the playlist; only the spinner needs restoring when it is
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173231_track_types, R.array.Radio173231_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio173231_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded for later comparison.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Inflates the radio menu. Share is promoted to an always-shown action when shareAsAction is
     * set, and the refresh item is kept only when the playlist can be refreshed; a spinner
     * requested earlier is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        boolean showShareAction = this.shareAsAction;
        if (showShareAction) {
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
        // refreshItem is null whenever the item was removed, so updateRefreshAction and
        // hideProgress skip it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Handles the options menu: share, stop, shuffle and repeat choices, refresh, and a
     * current-track entry that only shows a toast. Unhandled items go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String song = "";
                // With an active service the shared text comes from the service's now-playing
                // text, skipped when it equals no_track, plus the current item's uri for remote
                // items.
                if ((audioService != null) && audioService.isActive()) {
                    String name = audioService.getNowPlayingText();
                    if ((name != null) && (name.length() > 0) && !name.equals(getString(R.string.no_track))) {
                        song = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: now playing "Tune" on a remote item with uri "u" gives listening_to
                    // of "Tune" followed by " u".
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (song.length() > 0) song = song + " ";
                        song = song + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // With no active service the playlist's current item is described by
                    // describeItem instead.
                    song = describeItem(playlist.getCurrentItem());
                }
                // Nothing describable falls back to listening to the app name.
                if (song.length() == 0) {
                    song = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, song);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // This entry only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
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
            // Repeat choices need a playlist and otherwise fall through to the base class; shuffle
            // choices do not.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The scroll position is saved before expansion rebuilds the list, so
            // refreshPlaylistView can return to it.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Saving on pause keeps the list position and player state for the next start.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it is shown, and for dialog 3 starts the
     * right metadata fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Each section below, artist, album, year, stats and description, is shown with its
            // heading and divider only when its text is non-empty, and hidden entirely otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                {
                    // Headings and dividers are looked up per show since they belong to the
                    // dialog's reused view.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                }

                {
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                }

                {
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                }

                {
                    View shoutHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutHeading != null) shoutHeading.setVisibility(View.VISIBLE);
                        if (shoutLine != null) shoutLine.setVisibility(View.VISIBLE);
                        if (shoutText != null) {
                            shoutText.setText(trackInfoShoutcast);
                            shoutText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutHeading != null) shoutHeading.setVisibility(View.GONE);
                        if (shoutLine != null) shoutLine.setVisibility(View.GONE);
                        if (shoutText != null) shoutText.setVisibility(View.GONE);
                    }
                }

                {
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is restored only when a description is
                            // shown, because that is what makes the content tall enough to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout, when the scroll
                                // view knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Picks a fetcher by item kind: live streams use StreamInfoTask2 unless their url is
            // the last bad one, assets read tags from the asset file, and other items use
            // StreamInfoTask on the uri. Without a pending track the dialog is simply removed.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream already known to return nothing is shown at once with empty
                    // info instead of being fetched again.
                    if (isNewUrl(item.uri)) {
                        pendingTrack = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }
                        };
                        StreamInfoTask2 fetcher = new StreamInfoTask2(callback);
                        trackInfoTask = fetcher;
                        fetcher.execute(item.uri);
                        return;
                    }
                    // Same empty result as a failed fetch, so lastBadUrl stays set for this url.
                    showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                // Non-stream items share one listener that posts the result to the main thread and
                // swaps the progress dialog for the info dialog.
                pendingTrack = item;
                TrackInfoListener callback = new TrackInfoListener() {
                    public void onTrackInfo(final TrackInfo metadata) {
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    // Unreadable metadata falls back to the item title, with blank
                                    // artist, album and year.
                                    trackInfoTitle = (metadata != TrackInfo.empty()) ? metadata.title : item.title;
                                    trackInfoArtist = (metadata != null) ? metadata.artist : "";
                                    trackInfoAlbum = (metadata != null) ? metadata.album : "";
                                    trackInfoYear = (metadata != null) ? metadata.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened through the AssetManager; a non-empty playlist folder is
                // prefixed. Example: folder "f" and uri "a.mp3" open "f/a.mp3".
                if (item.isAsset()) {
                    MetadataTask task = new MetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String path = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                        task.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException ex) {
                        // If the asset cannot be opened, the info dialog still appears with the
                        // item title and description only.
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are fetched by uri.
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(item.uri);
                return;
            }
            // The removal is posted, so it runs after this prepare call has returned.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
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
     * Request codes 1 to 3 come from requestRingtonePermissions and map to ringtone, notification
     * and alarm. Only the first result is checked, and an empty array, as when the prompt is
     * interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The index comes from pendingItemIndex, stored when the request began.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes handled by the base
        // class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When returning to a stopped screen with an expandable playlist, the manager's last status
     * decides the next step: EXPANDED expands again, SAVED reloads the file if it is at most 24
     * hours old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            // The status is read from the manager's stored state, so it reflects work finished
            // while this screen was stopped.
            PlaylistStatus status = Radio173231_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Undoes onStart: saves the playlist unless a save is already running, cancels cache sync,
     * unbinds the service, unregisters the three receivers, stops the progress updater and hides
     * the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipping the save while the manager is saving avoids starting a second save of the same
        // file.
        if (playlistExpandable && !Radio173231_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // cancel(true) also marks the task cancelled, so its onPostExecute will not redraw the
        // list.
        if ((cacheSyncTask != null)) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceStarting covers a bind that was requested but not yet connected, which still
        // needs unbinding.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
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
        // Removing from both views stops the once-a-second updater whichever view it was posted
        // on.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The cached views are dropped so they are looked up afresh, and refreshPlaybackUi reloads
        // the title on the next start.
        trackTitleView = null;
        seekBar = null;
        hideProgress();
    }

    /**
     * Cancels any metadata fetch, stops blinking and drops the service reference before the
     * activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        if (blinker != null) {
            blinker.stop();
        }
        // The reference is cleared so no callback arriving later uses the service through this
        // activity.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * A -1 background leaves the controls bar as it is; the foreground colour is passed on, and -1
     * there again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(foregroundColor);
    }

    /**
     * Saves the track info and dialog state, spinner flags and title under the keys onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view only while the dialog is
        // showing; otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service, registers the receivers and refreshes the controls. Each step is
     * skipped when already done, so repeated starts do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read on every start so changes made elsewhere apply when
        // returning.
        streamMode = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type travel
        // in the bind intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev614544.app620622.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered with the local broadcast manager only, matching the
        // unregister calls in onStop.
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter setRingtoneFilter =
                new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                new IntentFilter("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Updates the controls right away in case the service reference from before is still set.
        refreshPlaybackUi();
    }

    /**
     * Selects a track and asks the service to play it. The playlist's index moves first, even if
     * nothing can be played, so the list highlights the chosen row.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // Example: trackIndex 2 sets the current index to 2, and the service receives the
            // whole playlist plus TRACK_INDEX 2.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item comes from the adapter, so nothing plays until refreshPlaylistView has created
        // one.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing the title view makes refreshPlaybackUi reload the now-playing text for the
            // new track.
            trackTitleView = null;
            // Without a bound service the play intent is also used to bind; onServiceConnected
            // then refreshes the controls, so this method returns early.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * A row tap plays that row.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }
}
