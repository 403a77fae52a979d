/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * playlist comes from one of two places: a Playlist.PlaylistExpander built from resource arrays in
 * onCreate, or Radio173232_PlaylistManager, which answers LOAD and EXPAND intents with local
 * broadcasts that PlaylistManagerReceiver installs, syncs with the service's list and hands to the
 * adapter. onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them. Buttons, row taps and row context menus turn into intents for AudioService,
 * AudioCacheService or SetRingtoneService. Track info runs in steps: a context menu item opens
 * progress dialog 3, onPrepareDialog starts a background task, and its result reaches
 * showTrackInfo, which opens dialog 2.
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
 * Takes its own clicks on the play, pause, stop, previous, next, shuffle and repeat views, row
 * taps through AudioListAdapter.ItemClickListener, and row context menus through
 * AudioListAdapter.ContextMenuListener. Most playback state lives in the bound AudioService, and
 * this class mirrors it into the views whenever a broadcast arrives or the connection completes.
 */
public class Radio173232 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * -1 marks the colour as not yet resolved; onCreate replaces it with AppInfo.getAccentColor
     * only while it is still -1. It is also passed to AppInfo.getAppName when building the
     * fallback share text.
     */
    int accentColor = -1;

    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares the one helper; in this class it is read
     * only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();

    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" and restored in
     * onCreate, and the Stopped and now-playing handlers compare it with R.string.no_track to
     * decide whether to blank the title.
     */
    private String statusText;
    /**
     * Request code of a ringtone action waiting on a permission grant, paired with
     * pendingPermissionTrack below; -1 in either means nothing is pending. Both are set before any
     * dialog or system request so that the asynchronous result can finish the action. They are
     * cleared on deny, cancel or completion.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Background colour of the controls bar, taken from the swatch in onToolbarSwatchReady when
     * that swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Overwritten from PodcastPreferences.getPlayerType on every onStart, so the initializer only
     * matters before the first start.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Obtained in onCreate, which runs before onStart registers the receivers and before onStop
     * unregisters them with this same manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver reference is null while it is unregistered: onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and nulls the field again,
     * so each receiver is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on first use by showToast and reused afterwards, so a new message replaces the text
     * of the toast already shown instead of queuing a second toast.
     */
    private Toast toast = null;

    /**
     * Tint for the controls and text views; it keeps this initial value until applyToolbarColors
     * finds a themed control colour or is given one explicitly.
     */
    private int controlColor = 0xDFFFFFFF;
    private int toolbarAccentColor = 0xDFFFFFFF;

    /**
     * The list this activity shows. It is replaced by the manager's broadcasts, and when the
     * service already holds the same list, onServiceConnected swaps in the service's own instance
     * so both sides share one current index and state.
     */
    private Playlist playlist;
    /**
     * autoPlayOnLoad is set only on a first creation that did not come from a notification.
     * autoPlayTrackIndex comes from the "AutoPlayTrack" extra, with -1 meaning none. Both are
     * consumed by whichever runs first with a playlist and a service present: onServiceConnected
     * or refreshPlaylistAdapter.
     */
    private boolean autoPlayOnLoad;
    private int autoPlayTrackIndex = -1;

    // Playback service
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop.
     * serviceBindRequested records that bindService has already been called, so onStart and
     * playTrack do not bind a second time while a connection is still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Caching service.
    private AudioCacheService audioCacheService;
    /**
     * Connection flag for the cache service; onServiceDisconnected clears it but leaves
     * audioCacheService in place.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and released in onStop so that a sync does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info dialog task.
    private View trackInfoView;
    /**
     * The background fetch behind progress dialog 3. The dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo or dismissLoadingState drop it.
     */
    TrackInfoTask pendingTask;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo" so that a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Scroll offset of the track info text, written in onSaveInstanceState and reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose query gave no info, so isNewHtml can skip querying it
     * again. It is volatile because the task callback writes it while other code reads it.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The strings that onPrepareDialog copies into dialog 2. An empty or null value hides the
     * matching heading, rule and value view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask2 playlistAdapterHolder;

    // UI controls.
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // UI state.
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Remembers a request to show refresh progress made while refreshMenuItem did not exist yet;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It follows playlistExpandable on creation
     * and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item from the current menu, or null when the menu has not been built or the item
     * was removed.
     */
    private MenuItem refreshMenuItem;

    // Settings.
    private boolean ringtoneAllowed = false;
    /**
     * Gates for the context menu: onCreateItemContextMenu adds an entry only while its flag is
     * set, and onContextItemSelected checks the same flag again before acting. With these initial
     * values only the share entry, and the track info entry for non-null items, appear.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionVisible = true;

    // Blinks the current time while paused.
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current time view between visible and invisible. Paused states start the
     * timer; the Preparing, Stopped and Playing handlers stop it and force the view VISIBLE, so
     * the time cannot be left hidden in the middle of a blink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may still be unresolved, because setCurrentTimeText looks it up lazily.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied. Starting from false, the first tick
                // hides the time, the second shows it, and so on.
                blinkVisible = !blinkVisible;
            }
        }
    });

    // RecyclerView-related fields
    protected RecyclerView playlistView;
    /**
     * Both are created in onCreate; the layout manager also supplies the first fully visible row
     * for savePlaybackState.
     */
    protected LinearLayoutManager playlistLayoutManager;

    /**
     * Created with the looper of the thread that constructs the activity, the main thread, so
     * results posted from fetch callbacks run where dialogs can be shown.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Polls the service position, shows it, and reposts itself after 1000 ms only while the
     * service reports it is playing, so the chain ends by itself on pause or stop. It repeats
     * through the seek bar when there is one and through the current time view otherwise; onStop
     * removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the seek bar is set to -1 and the
                    // label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules only while playing, so a paused or stopped service leaves at
                    // most the value shown last.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        Radio173232.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * False when either side is missing; otherwise the playlists are compared with isSamePlaylist
     * rather than by reference. The receiver, the buttons and the UI refresh all use this to
     * ignore a service busy with another list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A shareable
     * URI is appended after a space. An empty title falls back to the URI alone. A non-empty
     * result is wrapped in R.string.listening_to; an empty one is returned as an empty string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                // The parenthesis lists the parts present in the order artist, album, year. For
                // example artist only gives "Song (A)", and album "B" with year "2001" and no
                // artist gives "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // For remote items the URI follows the title after a space, as in "Song (A) "
                // followed by the URI.
                boolean haveUrl = audioItem.isRemote();
                if (haveUrl) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                text = title;
            } else {
                // With no title, the URI alone is used; with neither a title nor a URI, the text
                // stays empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty result goes back as "" so that the share callers can substitute the app-name
        // sentence.
        if (text.length() == 0) {
            return "";
        }
        return getString(R.string.listening_to, text);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the results of the LOAD, EXPAND and SAVE requests this activity sends to
     * Radio173232_PlaylistManager, which passes the list itself through its static
     * current-playlist slot rather than in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Filters and handles broadcast intents from Radio173232_PlaylistManager.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced, because it compares the
                // service's list with the outgoing list. It is true when the service has no list
                // or holds the list being replaced, and false when the service is busy with
                // another list, which is then left alone.
                final boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // If playlist loaded, apply defaults and send it to the adapter.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // The repeat mode is always reset to OFF here, while the shuffle mode follows the
                // stored preference, falling back to the current list, then the service, then
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                Playlist loadedPlaylist = Radio173232_PlaylistManager.getCurrentPlaylist();
                // A null from the manager leaves the current list, adapter and service untouched.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the new list has the correct current position.
                    syncWithServicePlaylist(playlist);

                    // The adapter is refreshed before the save, and the save hands this same
                    // object back to the manager as its current playlist.
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // The new list may be the one the service is paused on, so the blink is
                    // restarted to show the paused state.
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState()
                            == AudioService.PlaybackState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to expanding the list from the resource arrays.
                reloadPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The expand path is the same as the load path except that it does not save (the
                // EXPAND intent already asks the manager to save afterwards). It also hides
                // refresh progress even when the manager returned no list.
                final boolean updateService = (audioService != null) && ((audioService.getPlaylist()
                        == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // If playlist expanded, apply defaults and send it to the adapter.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistModeOrDefault();
                Playlist loadedPlaylist = Radio173232_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Make sure the new list has the correct current position.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must hold the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException otherwise. Only ERROR_EXPANDING changes the UI, by
                // ending refresh progress.
                String statusString = intent.getStringExtra(
                        "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(statusString);
                    switch (errorStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Filters broadcast intents from SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the title, time, seek bar, buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Filters and handles broadcast intents from the AudioService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped while the service is playing some other list, so this
            // screen never shows another list's state.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // The STATE extra must be present and name a PlaybackState constant, because
                // valueOf throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the service's now-playing text and the pause button, stops
                    // the blink, and resets the position to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                // Stop blinking the position.
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Reset position.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before the reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        // Reset position.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                // Stop blinking the position.
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // If currently showing something other than "No track", clear it.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi restarts the once-a-second progress chain, which ends
                        // by itself after a pause.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null) {
                            if (currentTimeView != null) {
                                // Stop blinking the position.
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink; the progress chain
                        // stops on its next tick because isPlaying is false.
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is rebound against the new service state. This
                // dereferences playlistView, which onCreate sets.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    // Show the new position.
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Handle a change in the text describing the current item. This can happen when
                // a stream provides metadata describing the currently playing track.
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // If there's no new text, show "No track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // Example: empty text shows "No track". Non-empty text while the service is
                    // Stopped shows "" if the title currently differs from "No track", and
                    // otherwise shows the new text.
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    // A null message leaves the current title unchanged.
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Sets the ringtone with specific permission. An action (request code) that needs write
     * permission needs to be passed into the function.
     *
     * @param requestCode Request code for the action.
     * @param track       Track to be set as ringtone.
     */
    private void setRingtoneWithPermission(int requestCode, int track) {
        // The pending values are stored first, because the permission result and the rationale
        // dialog both finish asynchronously and read them back.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrack = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Need to request permission; check if a rationale should be shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a rationale if the user has denied this permission before.
                String rationale = getString(R.string.file_save_permission_request);
                // The rationale dialog appears only when the platform says one should be shown. OK
                // requests the permission with the stored code; Cancel, any other button and the
                // back key clear the pending values.
                showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Radio173232.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // Can request now.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequestCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist for this activity.
     */
    private void loadPlaylist(long maxAge) {
        // The result comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED. maxAge, in milliseconds, is passed unchanged: onCreate sends 0
        // while track info is showing or being restored and 86,400,000 (one day) otherwise, and
        // onRestart sends one day.
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.action.LOAD", null,
                this, Radio173232_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
                "Radio173232_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Links this activity to AudioService. It runs the hand-off of playlists and the pending
     * autoplay once the service is available.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder holds a reference to the service, which is read with get();
            // refreshPlaybackUi can only show service state after this assignment.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // If this playlist is paused in the service, start the progress blinker.
            if ((audioService != null) && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }
            // Pass the playlist onto the service if necessary, or take over the service's
            // playlist if it matches this one.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter)
                            playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Play the track that was requested to play first, only if the service is idle:
                // stopped, or paused on a different list.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Idle means stopped, or paused on a different list. Example: paused on another
                // list with autoPlayTrackIndex 2 plays track 2; paused on this same list plays
                // nothing, so a paused track is not restarted.
                boolean idle = audioService.isStopped() || (audioService.isPaused() && (!samePlaylist));
                if (autoPlayTrackIndex >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Reset tracking variables for autoplaying a song.
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                } else {
                    if (autoPlayOnLoad) {
                        if (idle) {
                            playTrack(0);
                        }
                        autoPlayOnLoad = false;
                    }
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
     * The caching service is used to cache online files locally, so they can be played from storage
     * rather than streaming.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // As with the playback connection, the service comes from the binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            // Set the file names of the cache service.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173232_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the adapter holder; audioCacheService keeps its last
            // reference.
            cacheServiceBound = false;
            playlistAdapterHolder = null;
        }
    };

    private void setRingtoneFromItem(int track, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist present, a valid index, not a
        // live stream, and a phone radio when setting a ringtone. Each failure shows a long toast
        // and returns. On success the work goes to SetRingtoneService, which reports back through
        // SetRingtoneReceiver's actions.
        boolean mediaReady = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaReady) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track)) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead on devices whose phone type is PHONE_TYPE_NONE.
                        if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                            return;
                        } else {
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(
                        this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when no view is found, so the saved instance state still
        // carries the latest text.
        statusText = trackTitle;
        // Looked up lazily because onStop and playTrack null this field.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily; the progress chain, the blink and the receivers all write through
        // here.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the context menu for an item in the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The item id is the row index and the group id is the action; onContextItemSelected
        // decodes both. An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // The ringtone entry also needs a phone radio, matching the check in
                // setRingtoneFromItem.
                if (hasPhoneService()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index that onCreateItemContextMenu stored; -1 means the item
        // did not come from that menu and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone.
            case 1:
                // On API 23 and up, setting a sound needs the write-settings grant before the
                // storage permission. Without it the user is sent to the system screen, and
                // onActivityResult resumes with the same code and index.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            // Notification sound.
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            // Alarm sound.
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            // Share.
            case 4:
                // The text falls back to the app-name sentence when getListeningToText gives "". A
                // missing playlist or item shows a toast instead of starting a chooser.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this,
                                        accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Track info.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Cache with autoplay.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator.next keep this PendingIntent
                            // and the load PendingIntent from being matched with existing ones,
                            // since PendingIntent matching ignores extras.
                            int requestCode = IdGenerator.next();
                            String action = "com.mivorio.dev614544.app620622.audio.action.PLAY";
                            Playlist currentPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            // The play intent carries the track index, player type 3, the playlist
                            // id and the manager prefix, plus a PendingIntent that reloads the
                            // playlist file. It is wrapped in a PendingIntent so that the cache
                            // service can fire it once the download finishes.
                            Intent intent = new Intent(action, null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio173232_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", itemTitle);
                            }
                            Intent startLoadingIntent = Radio173232_PlaylistManager.newLoadIntent(
                                    this, "Radio173232_playlist.json");
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), startLoadingIntent, 0));
                            PendingIntent pendingPlayIntent = PendingIntent.getService(
                                    this, requestCode, intent, 0);
                            if (pendingPlayIntent != null) {
                                // The bound service takes the request directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                                // play PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false, true, pendingPlayIntent);
                                } else {
                                    // Cache the track with autoplay.
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(cacheIntent);
                                }
                            } else {
                                Toast.makeText(this, getString(R.string.error_unable_to_start_audio_service),
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            Radio173232.getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

            // Cache without autoplay.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Same download without autoplay; live streams and items that are not
                        // downloadable fall through to the final return true without any action.
                        if (audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    // Send the cache service the item to download.
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;

            // Cancel caching.
            case 13:
                if (playlist != null) {
                    // Cancelling needs the bound cache service, as there is no intent fallback
                    // here.
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;

            // Play.
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrack(index);
                Radio173232.getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause.
            case 16:
                // Pause and stop act only when the service holds this list and the row is its
                // current track; otherwise they fall through to return true with no effect.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                        return true;
                    }
                }
                break;

            // Stop.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                            return true;
                        }
                    }
                }
                break;

            // Start over.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current row of the active list, both the service position and the
                    // cached progress are reset to 0. For any other row, only the cached progress
                    // is reset, and only if the cache service is bound. The rows are then rebound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Reset cache item position.
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete cached file.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Send the cache service the item to delete.
                        if (audioCacheService != null) {
                            // Deletion goes straight to the bound cache service, or otherwise as a
                            // DELETE intent carrying the item URI.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                    "com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every case that breaks still reports the item as handled; only an id of -1 and unknown
        // groups reach the superclass.
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173232_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the action bar with its icon, or removed from the menu
        // entirely.
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. If a refresh began before the menu
        // existed, its progress view is expanded now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The mode is written to the activity's list, to the service's list (which may be a different
     * object) and to PLAYLIST_MODE, which getPlaylistModeOrDefault reads first. commit writes
     * synchronously. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
     * The service, the list and the preferences are all updated. REPEAT_MODE is not read back in
     * this class, and loaded or expanded lists start at OFF.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // `notHandled` passes the item on to the superclass. The repeat items set it only when
        // there is no playlist.
        boolean notHandled = false;
        // goto_current_track only shows a toast. Stop is sent to the service whichever list it is
        // playing.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.share:
                String currentItemInfo = "";
                AudioItem currentItem = null;
                // While the service is active the text is the service's now-playing sentence
                // (skipped when it equals "No track"), with the URI of a remote current item after
                // a space. Otherwise the current item of this list goes through
                // getListeningToText. Example: now playing "Song" on a remote item gives the
                // listening_to sentence, a space, then the URI.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        currentItemInfo = getString(R.string.listening_to, nowPlaying);
                    }
                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (currentItemInfo.length() > 0) {
                                currentItemInfo += " ";
                            }
                            currentItemInfo += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentItem = playlist.getCurrentItem();
                    currentItemInfo = getListeningToText(currentItem);
                }
                if (currentItemInfo.length() == 0) {
                    currentItemInfo = getString(R.string.listening_to, AppInfo.getAppName(this,
                            accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentItemInfo);
                startActivity(shareIntent);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    notHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    notHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    notHandled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // The scroll position and state are saved before the list is expanded again, so
                // the new adapter can scroll back to the same row.
                savePlaybackState();
                reloadPlaylist();
                Radio173232.getEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                notHandled = true;
                break;
        }
        // An unhandled item returns whatever the superclass returns.
        if (notHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission gives the system write-settings
        // screen. The grant is checked again with canWriteSettings rather than read from
        // resultCode. If granted, the pending action goes on to the storage permission step; if
        // not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionRequestCode,
                            pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This returns the mode stored under PLAYLIST_MODE. Without one, the playlist and service
     * modes are consulted, and then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistModeOrDefault() {
        // PLAYLIST_MODE is stored by setPlaylistMode as a constant name; an unknown name makes
        // valueOf throw IllegalArgumentException.
        String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        // The first call creates the adapter with the row layout; later calls swap the list into
        // the existing adapter so the view keeps it.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new AudioListAdapter(
                    Radio173232.this, this, Radio173232.this,
                    playlist, R.layout.audio_list_row_radio173232));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row savePlaybackState stored, or to 0 when nothing is stored.
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(savedListIndex);
            }
        }
        // Play the track that was requested to play first.
        if (playlist != null && audioService != null) {
            // This is the same autoplay rule as onServiceConnected: play only when the service is
            // stopped or paused on another list. Example: autoPlayTrackIndex 3 with a stopped
            // service plays track 3, then both flags reset. With no pending autoplay the method
            // returns early.
            if (autoPlayTrackIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && (!samePlaylist))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (autoPlayOnLoad) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && (!samePlaylist))) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            autoPlayOnLoad = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named file, so every activity that opens the same name shares these shuffle and repeat
        // settings. getPreferences, used for the scroll position, is private to this activity
        // class.
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the play list position and the current track index and its state.
     */
    private void savePlaybackState() {
        // `findFirstCompletelyVisibleItemPosition` returns NO_POSITION when no row is fully
        // visible or the list is empty; that case is stored as 0. The player state and current
        // index are saved only when a playlist exists.
        if (playlistLayoutManager != null) {
            // Nothing is saved while the layout manager is missing. Of the keys written, only
            // listIndex is read back in this class, by refreshPlaylistAdapter.
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is stored as the top of the list.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports false.
        boolean phoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneService = false;
            }
        }
        return phoneService;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Only the three RingtoneManager types used here are accepted; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void showRefreshProgress() {
        // With the menu item present its action view expands now and nothing is remembered.
        // Without it the flag is set so that onCreateOptionsMenu expands it later.
        boolean started = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            started = false;
        }
        startProgressWhenReady = started;
    }

    private void hideRefreshProgress() {
        // Collapses the action view if the item exists and cancels any remembered request.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible whenever both buttons exist. Example:
        // playing=true while the service holds another list still shows play.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void refreshPlaybackUi() {
        // The UI is touched only while the service holds this list. The title is set only when
        // trackTitleView is null, which is the case after playTrack or onStop clears it.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Any queued run is removed before posting, so there is at most one
                        // progress chain on this view.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                // An inactive service shows "0:00"; the buttons below are updated in both cases.
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the new playlist to the service, carrying over the service's current track and state.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // The service list is compared first with isEqualTo against the field (already the
                // new list when called from the receivers). An equal list keeps its index, a
                // different list skips everything, and only the same list with different contents
                // has its index carried over.
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if the item at that index is the
                    // service's current item. Otherwise that item is searched for in the new list,
                    // first by item and then by URI. Example: service index -1, current item X, X
                    // at 2 in the new list, so the index becomes 2.
                    int currentTrackPosition = servicePlaylist.getCurrentIndex();
                    if ((currentTrackPosition == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(currentTrackPosition),
                            audioService.getCurrentItem()))) {
                        AudioItem currentTrackItem = audioService.getCurrentItem();
                        if (currentTrackItem != null) {
                            currentTrackPosition = newPlaylist.indexOf(currentTrackItem);
                            if (currentTrackPosition == -1) {
                                currentTrackPosition = newPlaylist.indexOfUri(currentTrackItem.uri);
                            }
                        } else {
                            currentTrackPosition = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackPosition)) {
                        newPlaylist.setCurrentIndex(currentTrackPosition);
                    }
                }
                // The service's playback state is copied onto the new list, and the list is handed
                // to the service, even when the service had no list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean isCacheFileAvailable(String fileName) {
        // A missing cache service, an empty name or a file absent from the service's path all give
        // false.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the activity's list before anything else. If the adapter, the
            // item or the service is missing, nothing more happens, but the index stays moved.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter listAdapter = (AudioListAdapter) playlistView.getAdapter();
        final AudioItem currentItem = (listAdapter != null) ?
                listAdapter.getItem(index) : null;
        if (currentItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the view reference makes the next refreshPlaybackUi write the service's
                // now-playing title again.
                trackTitleView = null;
                // When not bound yet, the play intent also serves to bind, and the UI refresh then
                // follows from onServiceConnected.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.action.SAVE", null,
                this, Radio173232_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
                "Radio173232_playlist.json");
        // The manager takes the list from its static slot, so it is stored there before the SAVE
        // intent starts the service.
        Radio173232_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void showToast(String toastText) {
        // Null and empty texts are ignored.
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener that tells them apart by `which`; the cancel
        // listener covers the back key and touches outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int track) {
        // Stores the pending action, then offers the system write-settings screen for this
        // package. The screen returns to onActivityResult with code 50; Cancel, back and any other
        // button clear the pending values.
        pendingPermissionRequestCode = requestCode;
        pendingPermissionTrack = track;
        String rationale = getString(R.string.write_settings_permission_request);
        showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequestCode = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private boolean isNewHtml(String html) {
        // False for null and for the URI stored as giving no info, so that stream is not queried
        // again.
        return (html != null) && (!html.equals(lastBadHtml));
    }

    void resetTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the dialog's views from the trackInfo fields; new info starts at the top.
        trackInfoScrollY = 0;
    }

    void dismissLoadingState() {
        pendingTask = null;
        pendingTrackItem = null;
    }

    /**
     * Called when done getting track info to update the UI.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        // Task callbacks end here. The UI work is posted to the main looper. It removes the
        // progress dialog, builds the text, marks the dialog as showing and opens dialog 2, whose
        // onPrepareDialog copies the fields into views.
        pendingTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the progress dialog.
                    removeDialog(3);
                    String titleLine = item.title;
                    String streamInfoText = "";
                    // The empty info object is compared by identity. With real info the song title
                    // follows two line separators, and the stream section lists online or offline
                    // status, listeners, peak, maximum and bitrate, one per line.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            titleLine += lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }
                        // A non-zero streamStatus selects the online string and 0 the offline one.
                        streamInfoText = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }
                    trackInfoTitle = titleLine;
                    trackInfoShoutcast = streamInfoText;
                    // Artist, album and year are always cleared here, so only the title, stream
                    // and description sections can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The service is given this list and told to play its current index, or 0 with no
                // list, so the play button can take over a service that was playing another list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Radio173232.getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list it moves the track. Otherwise only the list's
                // own cursor moves and the rows are redrawn, or a toast reports a missing list.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle toggle reads the effective mode (stored preference first), so it
                // flips what the user last chose rather than the mode of a freshly loaded list.
                if (getPlaylistModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else {
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, reading the list's
                    // mode and treating a missing list or a null mode as OFF.
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    if (playlist != null && playlist.repeatMode != null) {
                        repeatMode = playlist.repeatMode;
                    }
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The controls stub is filled with radio_controls, and the buttons are wired before the
        // playlist is set up, because later steps look up the same views.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173232_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        // get the recycler view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Maintain a fixed size
        playlistView.setHasFixedSize(true);
        // Use a linear layout manager
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Starts as the saved ShowingTrackInfo flag, and also becomes true when a fetch for track
        // info was in progress at save time (a `GettingTrackInfo` item was restored).
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // These keys mirror onSaveInstanceState. The title, the refresh flags and the
            // expandable flag are restored here, while the dialogs are rebuilt from the track info
            // strings.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        // Intent extras are read only on first creation, so a recreated activity does not autoplay
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        if (savedInstanceState == null) {
            if (!fromNotification) {
                autoPlayOnLoad = true;
            }
        }

        // While the manager is busy no new load starts and its broadcast is awaited. The
        // expandable flag is computed only on first creation, since the saved state supplies it
        // otherwise.
        if (Radio173232_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173232_track_types,
                        R.array.Radio173232_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio173232_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173232_track_types,
                    R.array.Radio173232_track_files);
            if (playlistExpandable) {
                long maxAge;
                // Track info showing or being restored sends a max age of 0; otherwise 24 * 60 *
                // 60 * 1000 = 86,400,000 ms, one day.
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                } else {
                    maxAge = 24 * 60 * 60 * 1000L;
                }
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built directly from the resource arrays, with
                // no manager round trip, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173232/radio_playlist_620622_614544_173232";
                Playlist.PlaylistExpander loadedExpander = expander.fromResources(this,
                        R.array.Radio173232_track_files,
                        R.array.Radio173232_track_titles,
                        R.array.Radio173232_track_descriptions,
                        R.array.Radio173232_track_types);
                loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loadedExpander.shuffleMode = getPlaylistModeOrDefault();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.ownerClassName = Radio173232.this.getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set to load/show content ads.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }

    private static String getEventName() {
        // Gives "radio_event": "Radio" lowercased with "_event" appended.
        String trackEventName = "Radio";
        trackEventName = trackEventName.toLowerCase();
        trackEventName += "_event";
        return trackEventName;
    }

    /**
     * Asks the playlist manager service to expand the playlist and save it afterwards.
     */
    private void reloadPlaylist() {
        // A blank list carrying this activity's path, modes and owner is placed in the manager's
        // slot, and the resource array ids are passed in the intent. The manager saves after
        // expanding, and progress shows until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio173232_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                Radio173232.this);
        expander.path = "Radio173232/radio_playlist_620622_614544_173232";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode =
                Radio173232.this.getPlaylistModeOrDefault();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = Radio173232.this.getClass().getName();

        Radio173232_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173232_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173232_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173232_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173232_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
                "Radio173232_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Dialog 2 shows track info, and both OK and cancel clear showingTrackInfo. Dialog 3 is
        // the progress dialog for a fetch in flight.
        switch (id) {
            // Track info.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept so that onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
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
                        }).
                        create();
                break;

            // Progress while getting the track info.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The fetch and the blink are stopped, and the service reference is dropped, before the
        // superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause.
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Dialog 3 starts the fetch for `pendingTrackItem`. Live streams are queried with
     * StreamInfoTask2 unless their URI is the last one that returned nothing. Asset items are read
     * through an AssetFileDescriptor. All other items go through StreamInfoTask. Each result ends
     * in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textTv;
        View labelView;
        View lineView;
        TextView valueTv;
        ScrollView scrollView;

        switch (id) {
            case 3: {
                // A live stream whose URI is new is queried with StreamInfoTask2. One that gave
                // nothing before goes straight to showTrackInfo with empty info.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    // Remember a stream that gave no info, so it isn't queried again.
                                    if (info == null || info == TrackInfo2.empty()) {
                                        // An empty or null result records this URI in lastBadHtml,
                                        // so isNewHtml refuses it the next time.
                                        lastBadHtml = trackItem.uri;
                                    }
                                    showTrackInfo(trackItem, info);
                                }
                            });
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        showTrackInfo(trackItem, TrackInfo2.empty());
                        return;
                    }
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(trackItem, info);
                        }
                    };
                    if (trackItem.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(metadataListener);
                        pendingTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // A non-empty folder is prefixed. Example: folder "radio" and URI
                            // "a.mp3" open "radio/a.mp3"; a null or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no pending item, as after a restore without one, the progress dialog is
                // removed by a posted call.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
            case 2:
                // Filled only while showingTrackInfo is set and the view exists. Each section
                // hides its heading, rule and value when its string is null or empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set title text.
                    textTv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textTv != null) {
                        // An empty title shows R.string.track_has_no_title.
                        textTv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Show artist label/value/line, if available.
                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null) {
                            valueTv.setText(trackInfoArtist);
                            valueTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTv != null) {
                            valueTv.setVisibility(View.GONE);
                        }
                    }

                    // Show album label/value/line, if available.
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null) {
                            valueTv.setText(trackInfoAlbum);
                            valueTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTv != null) {
                            valueTv.setVisibility(View.GONE);
                        }
                    }

                    // Show year label/value/line, if available.
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null) {
                            valueTv.setText(trackInfoYear);
                            valueTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTv != null) {
                            valueTv.setVisibility(View.GONE);
                        }
                    }

                    // Show shoutcast label/value/line, if available.
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null) {
                            valueTv.setText(trackInfoShoutcast);
                            valueTv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTv != null) {
                            valueTv.setVisibility(View.GONE);
                        }
                    }

                    // Show description label/value/line, if available.
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueTv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (valueTv != null) {
                            valueTv.setText(trackInfoDescription);
                            valueTv.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description text has its final height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (valueTv != null) {
                            valueTv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial. Codes 1 to 3 map to ringtone, notification and alarm as in
                // setRingtoneWithPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared whatever the result, including for codes passed to the
        // superclass.
        pendingPermissionRequestCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh: EXPANDED expands again, SAVED loads with a one-day max
        // age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio173232_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(24 * 60 * 60 * 1000L);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate. The scroll offset is read from the live view, and
        // written, only while dialog 2 is showing; otherwise onCreate falls back to 0.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start; serviceBindRequested stays set until onStop unbinds.
        if (!serviceBound && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive broadcasts from AudioService.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            // The same category is added to all three filters, matching the broadcasts of the
            // three services.
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

        // Register to receive broadcasts from SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            statusIntentFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, statusIntentFilter);
            }
        }

        // Register to receive broadcasts from the playlist manager service.
        if (playlistManagerReceiver == null) {
            // Set up intent filter for things the Activity receives from Service.
            IntentFilter playlistIntentFilter = new IntentFilter(
                    "com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
                    "com.mivorio.dev614544.app620622.Radio173232.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create a new playlist manager receiver and register it.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistIntentFilter);
            }
        }
        // Updates the UI from an already bound service; a new binding updates it again in
        // onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * An expandable list is saved unless the manager is already saving. `serviceBindRequested` is
     * reset when the bind is released, including a bind still in flight, so the next onStart
     * binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio173232_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // A running cache sync is cancelled so it cannot post results to a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress chain may be posted on either view, so it is removed from both.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The view references are nulled so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * -1 means the colour is derived from the toolbar theme. The accent is also taken from that
     * theme, falling back to the control colour. Play, pause, stop and both text views are
     * tinted with it.
     */
    private void applyToolbarColors(int specifiedColor) {
        // Example: -1 with a toolbar theme present takes that theme's control colour, and an
        // explicit value such as a swatch theme colour is used as given. Either way the accent
        // starts as the control colour and is replaced by the theme accent when a theme exists.
        if (specifiedColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                controlColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            controlColor = specifiedColor;
        }
        toolbarAccentColor = controlColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme),
                    controlColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 leaves the controls background unchanged, but the colours are still
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsHolder != null) {
                controlsHolder.setBackgroundColor(toolbarColor);
            }
        }
        // The specified theme colour replaces the theme-derived control colour.
        applyToolbarColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // audio_main must provide the recycler, music_controls, contentAdLayout and the control
        // ids that onCreate and applyToolbarColors look up.
        super.setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a shared resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper whether the parent can be reached under the "material"
        // key.
        return sharedHelper.isReachable(this, "material");
    }

    /**
     * Syncs the cache state of the playlist's items in the background and refreshes the list
     * when something changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads everything through it.
         */
        Radio173232 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // With a service, every downloaded item is reconciled with its file, queued items
            // start downloading when allowed, stale playing or streaming entries become STOPPED,
            // and the current item gets the service's state. Without a service only the file
            // reconciliation runs. The loops check isCancelled on every item.
            boolean modified = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean allowCache = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean isCurrentList = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // For another list an empty item is used, so no row matches as current.
                    AudioItem audioItem = isCurrentList ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentItem = item.matches(audioItem);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A cached entry whose storage is unavailable or whose file is
                                // missing is marked not cached.
                                if (!(allowCache && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (allowCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.
                                            CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (allowDownload
                                    && (state ==
                                    CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING))
                                    && (!isCurrentList || !isCurrentItem)) {
                                activity.audioCacheService.setStatus(uri, CacheItem.
                                        CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        if (isCurrentList && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A stopped service leaves the current item's state as it is; a
                                // paused one marks it PAUSED.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newState);
                            modified = true;
                        }
                    }
                } else {
                    int numItems = activity.playlist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (allowCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (allowCache && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.
                                            CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updatedState = (Boolean) result;
            // The rows are redrawn only when something changed and the task was not cancelled.
            if ((!isCancelled()) && updatedState && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
