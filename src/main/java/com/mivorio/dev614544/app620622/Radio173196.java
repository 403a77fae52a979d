/*
 * Runs a radio and audio track list screen. It shows a Playlist in a RecyclerView, drives playback
 * through the bound AudioService, and mirrors the service's state, title and position in the play,
 * pause, stop and time controls. The playlist comes either straight from resource arrays or, when
 * Playlist.isExpandable says so, from Radio173196_PlaylistManager. That service is started with
 * LOAD, EXPAND or SAVE intents and answers with local broadcasts, which PlaylistManagerReceiver
 * turns into a new playlist field, new adapter contents and a new service playlist. onStart binds
 * the service and registers the receivers, and onStop undoes both; onServiceConnected and
 * setupPlaylistAdapter each try the pending auto-play, so whichever of them finds both the
 * playlist and the service runs it. Context menu groups carry the action and item ids carry the
 * track index, leading to sound setting through a chain of permission steps, sharing, cache
 * downloads and a track info dialog filled by background lookups.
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
 * Serves as the click listener for the control buttons and as the adapter's item click and context
 * menu listener. Row taps arrive in onItemClick, and long presses build their menu in
 * onCreateItemContextMenu.
 */
public class Radio173196 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private int toolbarColor;
    private static boolean flagDefault = true;
    /**
     * Shared by every instance and used only by isParentReachable, which asks it about the parent
     * screen with the "material" argument.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet resolved. onCreate replaces it with AppInfo.getAccentColor, and the value
     * is later passed to AppInfo.getAppName for the share fallback text.
     */
    int accentColor = -1;
    /**
     * Null until onServiceConnected fills it, and null again after onDestroy, which is why nearly
     * every use is guarded by a null check. onStop unbinds the service but keeps this reference.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Filled only by cacheConnection. When it is null, the download and delete actions start
     * AudioCacheService with an intent instead, and cancelling a download is skipped.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The list shown by the adapter. It can be swapped for the service's own instance when both
     * describe the same playlist, or for the manager's current playlist after a load or expand
     * broadcast, so code must not keep an older reference to it.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. It is saved
     * as StatusText and compared against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * Whether the track list comes through the playlist manager. It decides whether the refresh
     * menu item exists, whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification. It asks for track 0 to
     * start once both the playlist and the service are available, and is cleared after that one
     * attempt.
     */
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Sound request carried across the permission dialogs and the settings screen. The type is the
     * context menu group (1 ringtone, 2 notification, 3 alarm), and -1 in both fields means
     * nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Tint for the controls. applyThemeColor replaces it during onCreate, and the initial literal
     * remains only when that method finds no toolbar theme.
     */
    private int selectedColor = -536870913;
    private int accentColorDark = -536870913;
    /**
     * Refresh menu item whose action view serves as the progress indicator. It is null before the
     * menu exists and when the menu has no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested while refreshItem was still null, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * serviceBound is set by the connection callback, and serviceStarting is set as soon as
     * bindService is called. Either one prevents a second bind in onStart and makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * State of the track info dialog (dialog id 2). onPrepareDialog reads these fields rather than
     * a result object, and onSaveInstanceState stores them, so the dialog text can be rebuilt
     * after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Track whose info is being looked up while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to choose the lookup, and it is saved as GettingTrackInfo and restored in onCreate.
     */
    AudioItem pendingTrack;
    /**
     * Background lookup in progress. It is cancelled with interruption when the progress dialog is
     * cancelled or the activity is destroyed, and each result callback clears it.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose lookup returned no result. The field is volatile, so a
     * write from the lookup listener's thread is visible to the main thread. isNewHtml rejects
     * this uri, so the same stream is not queried again until a later lookup succeeds and clears
     * it.
     */
    volatile String lastBadHtml;
    /**
     * These flags gate both the context menu entries for ringtone, notification sound, alarm and
     * share and the handling of those groups in onContextItemSelected.
     */
    private boolean canSetSound = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShareTrack = true;
    private boolean showShareAction = true;
    /**
     * Blink phase for the elapsed time label. Each BlinkTimer tick applies it and then flips it.
     */
    private boolean timeLabelVisible = false;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and searched by
     * onPrepareDialog, onSaveInstanceState and updateTrackInfoViews. It is null until that dialog
     * is first created.
     */
    private View trackInfoView;
    private MetadataTask2 cacheTask;
    /**
     * Cache sync task, cancelled and dropped in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Created when the activity is constructed, so its posts run on the main thread. Lookup
     * callbacks use it to change dialogs and fields from whatever thread delivers their result.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate, and -1 until then.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only when there is no saved
     * state, so a rotation does not start it again. -1 means none, and any other value takes
     * priority over startPlaybackPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService once bound and reconciles the service's playlist with this
     * screen's before any pending auto-play runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's ServiceBinder, and the service comes from its serviceRef.
            // The result is null-checked below rather than assumed.
            Radio173196.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio173196.this.serviceBound = true;
            Radio173196.this.updateNowPlayingUi();
            // Reconnecting to a service that is paused on this playlist restarts the blinking time
            // label, the same as a Paused broadcast would.
            if (Radio173196.this.audioService != null && Radio173196.this.isPlaylistPlaying() && Radio173196.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio173196.this.blinkTimer != null) {
                Radio173196.this.blinkTimer.start();
            }
            // A service with no tracks takes this playlist without starting playback. A service
            // that already holds the same playlist keeps its own instance, and this screen and the
            // adapter adopt that instance so the current index and state match. A service busy
            // with a different playlist is left alone.
            if (Radio173196.this.playlist != null && Radio173196.this.audioService != null) {
                Playlist servicePlaylist = Radio173196.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio173196.this.audioService.setPlaylist(Radio173196.this.playlist);
                    Radio173196.this.audioService.playerType = 3;
                    Radio173196.this.audioService.setAutoStart(false);
                } else if (Radio173196.this.playlist.isSamePlaylist(servicePlaylist)) {
                    Radio173196.this.playlist = servicePlaylist;
                    Radio173196.this.audioService.playerType = 3;
                    Radio173196.this.audioService.setAutoStart(false);
                    AudioListAdapter audioListAdapter = (AudioListAdapter) Radio173196.this.recyclerView.getAdapter();
                    if (audioListAdapter != null) {
                        audioListAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play may only start when the service is stopped, or paused on another
                // playlist. For example, reopening the screen while this playlist is paused leaves
                // it paused, while a paused different playlist is replaced by the launch track.
                boolean idle = Radio173196.this.audioService.isStopped() || (Radio173196.this.audioService.isPaused() && !Radio173196.this.playlist.isSamePlaylist(Radio173196.this.audioService.getPlaylist()));
                // An explicit launch track wins over the default start at track 0. Both flags are
                // cleared whether or not playback started, so a later reconnect does not replay.
                if (Radio173196.this.autoPlayTrack >= 0) {
                    if (idle) {
                        Radio173196.this.playTrack(Radio173196.this.autoPlayTrack);
                    }
                    Radio173196.this.autoPlayTrack = -1;
                    Radio173196.this.startPlaybackPending = false;
                    return;
                }
                if (Radio173196.this.startPlaybackPending) {
                    if (idle) {
                        Radio173196.this.playTrack(0);
                    }
                    Radio173196.this.startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes here; audioService keeps its last value.
            Radio173196.this.serviceBound = false;
        }
    };
    /**
     * Keeps audioCacheService and cacheBound in step with the cache service connection. On connect
     * it switches the service to audio_cache.dat before merging this screen's cache file, and on
     * disconnect it drops the cache task reference as well.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Radio173196.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio173196.this.cacheBound = true;
            Radio173196.this.audioCacheService.switchFile("audio_cache.dat");
            Radio173196.this.audioCacheService.loadAndMerge("Radio173196_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio173196.this.cacheBound = false;
            Radio173196.this.cacheTask = null;
        }
    };
    /**
     * Flashes the elapsed-time label while playback is paused. Each tick flips between visible and
     * invisible. Invisible rather than gone keeps the label's space, so the controls row does not
     * shift on every blink.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio173196.this.currentTimeView != null) {
                Radio173196.this.currentTimeView.setVisibility(Radio173196.this.timeLabelVisible ? View.VISIBLE : View.INVISIBLE);
                Radio173196.this.timeLabelVisible = !Radio173196.this.timeLabelVisible;
            }
        }
    });
    /**
     * Self-rescheduling progress loop. Each run shows the service position and posts itself again
     * after 1000 ms only while the service reports playing, so the loop ends on its own after a
     * pause or stop. It is posted on the seek bar when one exists and on the time view otherwise,
     * which is why onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            String timeText;
            if (Radio173196.this.audioService != null) {
                if (Radio173196.this.seekBar != null) {
                    int position = Radio173196.this.audioService.getPosition();
                    // A position of -1 shows as "0:00", and any other value goes through
                    // TimeFormatter.format.
                    if (position != -1) {
                        Radio173196.this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        Radio173196.this.seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    Radio173196.this.setTimeText(timeText);
                    if (Radio173196.this.audioService.isPlaying()) {
                        Radio173196.this.seekBar.postDelayed(Radio173196.this.progressUpdater, 1000L);
                        return;
                    }
                    return;
                }
                int position = Radio173196.this.audioService.getPosition();
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                } else {
                    timeText = "0:00";
                }
                Radio173196.this.setTimeText(timeText);
                if (Radio173196.this.audioService.isPlaying()) {
                    Radio173196.this.currentTimeView.postDelayed(Radio173196.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "listening to ..." for a track. Non-empty artist, album and year go in
     * parentheses after the title, separated by commas. The track uri is then appended after a
     * space when the item has one. For example, title "Song", artist "Band" and year "1999" with
     * no uri give "Song (Band, 1999)". With an empty title only the uri is used. A null item, or
     * one with neither title nor uri, gives "", so callers fall back to the app name.
     */
    private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String fullTitle = title + " (";
                    if (hasArtist) {
                        fullTitle = fullTitle + artist;
                        if (hasAlbum) {
                            fullTitle = fullTitle + ", " + album;
                        }
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    } else if (hasAlbum) {
                        fullTitle = fullTitle + album;
                        if (hasYear) {
                            fullTitle = fullTitle + ", " + year;
                        }
                    } else if (hasYear) {
                        fullTitle = fullTitle + year;
                    }
                    title = fullTitle + ")";
                }
                // The uri is appended only when isRemote is true. A local item with a non-empty
                // title shares only that title, for example "Song (Band)".
                if (item.isRemote()) {
                    String uri = item.uri;
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    text = title + uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Non-empty text goes through the listening_to format; empty text is returned as "".
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Entry point for the storage step of setting a sound. The request is stored first so every
     * later callback can find it. Without storage permission it either explains and then asks, or
     * asks directly, using the menu group as request code so onRequestPermissionsResult knows the
     * type. With permission already granted, the group is mapped to a sound flag at once (1 stays
     * 1, 2 stays 2, 3 becomes 4), and the pending request is then cleared.
     */
    private void requestStoragePermissionAndSet(final int type, final int trackIndex) {
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;
        // Anything other than PERMISSION_GRANTED means storage has to be requested first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied the permission before, the rationale dialog comes first,
            // and the system request follows only its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to the system request, reusing the
                        // stored type as request code.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio173196.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio173196.this.pendingSoundType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio173196.this.pendingSoundType = -1;
                                Radio173196.this.pendingTrackIndex = -1;
                                return;
                            // Any other button value drops the request, the same as Cancel.
                            default:
                                Radio173196.this.pendingSoundType = -1;
                                Radio173196.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio173196.this.pendingSoundType = -1;
                        Radio173196.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        switch (type) {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the manager service to read the saved playlist file. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes
     * PlaylistManagerReceiver build the list with expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.action.LOAD", null, this, Radio173196_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173196_playlist.json");
        // onCreate passes 0 or 86400000 ms (24 × 60 × 60 × 1000, one day), and onRestart passes
        // one day.
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the result of a live stream lookup. The pending fields are cleared at once, and the
     * dialog work is posted to the handler, so it runs on the main thread whichever thread
     * delivered the result.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String shoutcast;
                    // Removing the progress dialog, not just dismissing it, makes the next
                    // showDialog(3) build a fresh one.
                    Radio173196.this.removeDialog(3);
                    // TrackInfo2.empty() is compared by identity. The shared empty instance
                    // means "no lookup result", and the dialog then shows only the track title and
                    // description.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = track.title;
                        // A non-empty song title from the stream goes below the station title
                        // after a blank line. For example, "Station" and "Tune" give "Station", an
                        // empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            title = (title + newLine + newLine) + info.getSongTitle();
                        }
                        Radio173196.this.trackInfoTitle = title;
                        // The statistics block has five lines. The first is online or offline from
                        // streamStatus (0 means offline), followed by current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, each through
                        // its formatted string resource.
                        String statusLine = Radio173196.this.getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcast = (statusLine + Radio173196.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + newLine) + Radio173196.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + newLine;
                        shoutcast = (shoutcast + Radio173196.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}) + newLine) + Radio173196.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                    } else {
                        Radio173196.this.trackInfoTitle = track.title;
                        shoutcast = "";
                    }
                    // Stream lookups give no artist, album or year, so those fields are emptied,
                    // and onPrepareDialog hides their sections. The scroll offset resets to the
                    // top.
                    Radio173196.this.trackInfoShoutcast = shoutcast;
                    Radio173196.this.trackInfoArtist = "";
                    Radio173196.this.trackInfoAlbum = "";
                    Radio173196.this.trackInfoYear = "";
                    Radio173196.this.trackInfoDescription = track.description;
                    Radio173196.this.trackInfoScrollY = 0;
                    Radio173196.this.showingTrackInfo = true;
                    Radio173196.this.showDialog(2);
                    Radio173196.this.isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on this screen's playlist and on the service's playlist, which may be
     * the same object. It then stores the enum name under PLAYLIST_MODE, where getPlaylistMode
     * reads it back. commit writes synchronously before the toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        Playlist currentList = this.playlist;
        if (currentList != null) {
            currentList.shuffleMode = mode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies the repeat mode through the service's setter and on this screen's playlist, then
     * stores its enum name under REPEAT_MODE. A null or empty toast text, which the options menu
     * passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument. The
     * cancel listener covers back presses and outside touches, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when the service is playing and its playlist is this one.
     * Play and pause are mutually exclusive. The button references are looked up lazily because
     * onCreate may run before the controls stub is inflated.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = playing && isPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached file name resolves to a file that exists on disk.
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null uri or for the uri of the last failed live lookup, and true
     * otherwise. A repeated request for a stream that gave no result therefore skips the network
     * lookup.
     */
    private boolean isNewHtml(String html) {
        return (html == null || html.equals(this.lastBadHtml)) ? false : true;
    }

    /**
     * One Toast instance is reused, so quick successive messages replace each other instead of
     * queueing. Null or empty text is ignored.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }
    }

    /**
     * WRITE_SETTINGS became a special grant in API 23. Below that level the method returns true
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Asks the user to allow WRITE_SETTINGS for this package. OK opens the system screen with
     * request code 50, and onActivityResult goes on to the storage step. Cancel, any other button
     * or a dismiss drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.pendingSoundType = type;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio173196.this.pendingSoundType = -1;
                        Radio173196.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        Radio173196.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio173196.this.pendingSoundType = -1;
                        Radio173196.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio173196.this.pendingSoundType = -1;
                Radio173196.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service's list
     * equals this screen's old one, the new list is passed over with the service's state. If it is
     * the same playlist in another object, the current track is located in the new list, first
     * through the service's index, then by item and finally by uri. A service holding a different
     * playlist is left untouched, and a service with no playlist simply receives the new one.
     */
    private void setAndUseTrackList(Playlist list) {
        if (this.audioService != null && list != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (servicePlaylist.isSamePlaylist(list)) {
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only when it points at the item the
                        // service is playing. For example, if index 3 holds a different track, the
                        // search by item and then by uri decides, and a result of -1 is not
                        // applied.
                        if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = list.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    currentIndex = list.indexOfUri(currentItem.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (list.isValidIndex(currentIndex)) {
                            list.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                list.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(list);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Resolves the control color and tints the player controls. -1 asks for the toolbar theme's
     * control color, and if that theme attribute is missing the previous selectedColor stays.
     * accentColorDark starts equal to selectedColor and is replaced by the theme's accent when a
     * theme exists. Icons use SRC_IN, so only their shape remains and it takes the color.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                this.selectedColor = themeColor;
            }
        } else {
            this.selectedColor = themeColor;
        }
        this.accentColorDark = this.selectedColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.accentColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.selectedColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.selectedColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.selectedColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Final step of setting a track as ringtone (1), notification (2) or alarm (4). The checks run
     * in order: external storage mounted, playlist present, valid index, not a live stream, and
     * telephony available when the type is ringtone. The first failing check shows a long toast,
     * and the work itself is done by SetRingtoneService.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        AudioItem item = null;
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Only the ringtone (1) needs telephony; notification and alarm sounds
                        // proceed on devices without a phone.
                        if (hasTelephony() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    /**
     * Starts one track. The index becomes current, the adapter must have an item at it, and the
     * service receives this playlist with auto start off before a play intent carrying the index
     * is sent with startService. Nothing happens while no service reference is held.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = audioListAdapter != null ? audioListAdapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
            startService(intent);
            // updateNowPlayingUi sets the title only when this reference is null, so clearing it
            // makes the next refresh show the new track's title.
            this.trackTitleView = null;
            // Binding with the play intent restores a dropped binding. serviceStarting stops
            // onStart from binding a second time.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Takes sound flags 1, 2 and 4, not menu groups, so a group value of 3 throws
     * IllegalArgumentException. Callers convert the group before calling.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. The expander's
     * playlist is set as the manager's current playlist before the intent is started, and the
     * manager is asked to save after expanding. Repeat is always OFF, and shuffle comes from the
     * saved preference. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173196_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173196/radio_playlist_620622_614544_173196";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio173196_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173196_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173196_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173196_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173196_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173196_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows this.playlist, creating the adapter on first use and reusing it later, then scrolls to
     * the row saved by savePlaylistState (0 when nothing was saved). If the service is connected,
     * it also runs the one-time auto-play, with the same stopped-or-paused-elsewhere rule and the
     * same priority as onServiceConnected.
     */
    private void setupPlaylistAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio173196));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !this.playlist.isSamePlaylist(this.audioService.getPlaylist()))) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.startPlaybackPending && (this.audioService.isStopped() || (this.audioService.isPaused() && !this.playlist.isSamePlaylist(this.audioService.getPlaylist())))) {
                    playTrack(0);
                }
                // Cleared on every path once both the playlist and the service are present, so the
                // default start is tried only once.
                this.startPlaybackPending = false;
            }
        }
    }

    /**
     * Fixed-name preference file for audio modes, separate from getPreferences, which is named
     * after this activity's class and holds the scroll and track state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Looks up the shuffle mode in this order: the saved preference, this playlist, the service,
     * and finally SEQUENTIAL. The saved text must be an exact ShuffleMode constant name, as
     * setShuffleMode writes it, since valueOf accepts nothing else.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's preferences. When
     * there is a playlist, it also stores the player state name and the current index. Nothing is
     * stored before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible, for example when the list is empty or a
            // row is taller than the screen. 0 is stored instead, so the restore scrolls to the
            // top.
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever its playback state;
     * callers check isPlaying or getState separately.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // A missing manager is treated as "has telephony", so the ringtone entry is not hidden on
        // that basis.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu is ready. Otherwise it records the
     * request so onCreateOptionsMenu can start the spinner.
     */
    private void startRefreshProgress() {
        boolean progress = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            progress = false;
        }
        this.startProgressWhenReady = progress;
    }

    private void stopRefreshProgress() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only while the service holds this
     * playlist. The progress loop is removed before it is posted, so repeated calls keep a single
     * loop ticking once a second instead of several.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlaylistPlaying()) {
            if (this.audioService.isActive()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist reaches the manager through its static setter before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.action.SAVE", null, this, Radio173196_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173196_playlist.json");
        Radio173196_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's menu. The group id is the action and the item id is the track index, and
     * onContextItemSelected decodes both. Group 6 is track info, groups 1 to 3 set a sound and
     * group 4 shares. An invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.canSetSound && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShareTrack) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173196_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Code 50 is the write settings screen opened by requestWriteSettingsPermission. If the
        // grant is now present and a request is pending, the chain goes on to the storage step;
        // otherwise the pending request is dropped. The superclass sees every result.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop need a service reference and do nothing
     * before one exists. Previous and next go to the service when it holds this playlist;
     * otherwise they only move this playlist's current index and redraw the rows. The shuffle
     * indicator toggles between two modes, and the repeat indicator cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the current track, or track 0 when there is no playlist.
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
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

    /**
     * Decodes the row menu: the group id is the action and the item id is the track index, and an
     * item id of -1 goes to the superclass. Groups 1 to 3 set a sound when allowed. From API 23
     * they pass through the write settings grant first, then storage permission, then
     * setTrackAsSound. Groups 11 to 19 act on downloads, play state and cached files. Unknown
     * groups go to the superclass, and handled ones return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case 1:
                if (this.canSetSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                }
                break;
            case 2:
                if (this.canSetNotificationSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                }
                break;
            case 3:
                if (this.canSetAlarmSound) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, itemId);
                        break;
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                }
                break;
            case 4:
                if (this.canShareTrack) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        // If the item cannot be found, the share shows an error toast and starts
                        // nothing, but the selection still counts as handled.
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildListeningText(audioItem);
                            // Fallback to a text naming the app when buildListeningText has
                            // nothing to describe.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                break;
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // pendingTrack must be set before showDialog(3), because onPrepareDialog
                        // reads it to choose and start the lookup.
                        this.pendingTrack = audioItem;
                        showDialog(3);
                    }
                    return true;
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntent matching ignores extras, so reusing a code with flag 0
                        // would return an earlier intent that carries another track's extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173196_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio173196_PlaylistManager.createLoadIntent(this, "Radio173196_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise AudioCacheService is started with the same uri and
                            // autoplay intent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    return true;
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                    return true;
                }
                break;
            case 13:
                // Without a bound cache service nothing is cancelled, though the selection still
                // returns true.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                    return true;
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the service holds this playlist and the chosen
                // row is its current track; otherwise the selection is consumed without action.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                return true;
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean reset = false;
                    // Resetting the current track also rewinds the service. For any other track,
                    // only the cached progress for its uri goes to 0, and only when the cache
                    // service is bound. Rows are redrawn when something was reset.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                    return true;
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen in order: inflate the controls stub, wire the buttons, set up the list,
     * restore saved fields, read launch extras, then obtain the playlist. When the manager is
     * idle, an expandable playlist is loaded through it, and any other playlist is built at once
     * from resource arrays. When the manager is busy, its broadcast will deliver the list, and the
     * refresh spinner is restored if it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean autoPlay;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173196_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the ids from radio_controls. The play,
            // pause and stop lookups below depend on those ids.
            musicControls.setInflatedId(View.NO_ID);
            // If the stub yields no view, the stub is hidden, and the button lookups below then
            // find nothing.
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that its own size does not depend on the
        // adapter's contents, so item changes need not remeasure the list view.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A restored info dialog or an unfinished lookup both set trackInfoPending, which
            // makes the playlist load below pass 0 instead of one day.
            trackInfoPending = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on fresh creation, so recreation after a rotation does
            // not start it again.
            if (savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play at track 0 is wanted only on a fresh start that did not come from a
        // notification. A rotation or a notification tap, for example, leaves playback as it is.
        if (savedInstanceState != null || fromNotification) {
            autoPlay = false;
        } else {
            autoPlay = true;
        }
        this.startPlaybackPending = autoPlay;
        if (!Radio173196_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is worked out again from the resource arrays whenever the manager is
            // idle, overriding any restored value.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173196_track_types, R.array.Radio173196_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist((this.showingTrackInfo || trackInfoPending) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio173196/radio_playlist_620622_614544_173196";
                // Non-expandable lists are built synchronously here, so setupPlaylistAdapter shows
                // them before onStart binds the service. Auto-play then waits for
                // onServiceConnected.
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Radio173196_track_files, R.array.Radio173196_track_titles, R.array.Radio173196_track_descriptions, R.array.Radio173196_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                this.playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on fresh creation. After recreation, the restored values are
                // kept while the manager works.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio173196_track_types, R.array.Radio173196_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio173196_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.initialRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the tint from the toolbar theme; onToolbarSwatchReady
        // later applies the swatch color.
        applyThemeColor(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 shows track info from the trackInfo fields, and id 3 is
     * the progress dialog shown during a lookup. The activity keeps each dialog object until
     * removeDialog, and onPrepareDialog fills it before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after the next recreation.
                        Radio173196.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio173196.this.showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling acts only while a task runs. The task is cancelled with
                        // interruption, the pending track is dropped, and the dialog is removed so
                        // the next lookup gets a fresh one.
                        if (Radio173196.this.pendingTask != null) {
                            Radio173196.this.pendingTask.cancel(true);
                            Radio173196.this.pendingTask = null;
                            Radio173196.this.pendingTrack = null;
                            Radio173196.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu. The refresh item exists only for expandable playlists, and a
     * spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops a running lookup by cancelling it with interruption, then drops the pending track and
     * the service reference before the superclass runs.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Options menu. Repeat items need a playlist, and otherwise fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String shareText = "";
        switch (item.getItemId()) {
            // goto_current_track always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so setupPlaylistAdapter restores
                // it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // The share text is chosen in this order: the service's now playing text, with the
                // current item's uri when that item is remote; otherwise this playlist's current
                // item through buildListeningText; otherwise a text naming the app. For example,
                // the text "Tune" on a remote item gives listening_to("Tune"), a space and the
                // uri. The no_track placeholder is never shared as a title.
                if (this.audioService != null && this.audioService.isActive()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String uri = currentItem.uri;
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = buildListeningText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = true;
                break;
            // The stop item sends the same stop action as the stop button, and it counts as
            // handled even without a service.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and the current track on every pause, so they persist in
     * preferences even if the activity is killed while hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills the dialogs right before each show. For id 2, any section whose text is null or empty
     * hides its heading, divider and text, so only fields that are present appear. For id 3, it
     * starts the lookup that matches pendingTrack: asset metadata, stream metadata or live stream
     * statistics.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title = this.trackInfoTitle;
                    // A null or empty title shows the track_has_no_title string.
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleView.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted because the scroll view has not yet laid out the
                            // new text, and ScrollView clamps scrollTo to its current content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio173196.this.trackInfoScrollY);
                                }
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (this.pendingTrack != null) {
                final AudioItem track = this.pendingTrack;
                // Non-live tracks read their tags: assets are opened from the app's assets, and
                // other tracks are queried by uri. Live streams go to the statistics lookup
                // instead.
                if (!track.type.isLiveStream()) {
                    this.pendingTrack = track;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            Radio173196.this.pendingTask = null;
                            Radio173196.this.pendingTrack = null;
                            if (Radio173196.this.handler != null) {
                                Radio173196.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio173196.this.removeDialog(3);
                                        // The tag title goes on its own line below the playlist
                                        // title, for example "Track 1" followed by "Real Title".
                                        Radio173196.this.trackInfoTitle = track.title + System.getProperty("line.separator") + info.title;
                                        Radio173196.this.trackInfoShoutcast = "";
                                        Radio173196.this.trackInfoArtist = info.artist;
                                        Radio173196.this.trackInfoAlbum = info.album;
                                        Radio173196.this.trackInfoYear = info.year;
                                        Radio173196.this.trackInfoDescription = track.description;
                                        Radio173196.this.trackInfoScrollY = 0;
                                        Radio173196.this.showingTrackInfo = true;
                                        Radio173196.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    if (track.isAsset()) {
                        MetadataTask assetMetadataTask = new MetadataTask(listener);
                        this.pendingTask = assetMetadataTask;
                        try {
                            String path = track.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "music" and uri "a.mp3" open "music/a.mp3", and a null or empty
                            // folder uses the uri as it is.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{fd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingTrack = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio173196.this.removeDialog(3);
                                        Radio173196.this.trackInfoTitle = track.title;
                                        Radio173196.this.trackInfoShoutcast = "";
                                        Radio173196.this.trackInfoArtist = "";
                                        Radio173196.this.trackInfoAlbum = "";
                                        Radio173196.this.trackInfoYear = "";
                                        Radio173196.this.trackInfoDescription = track.description;
                                        Radio173196.this.trackInfoScrollY = 0;
                                        Radio173196.this.showingTrackInfo = true;
                                        Radio173196.this.showDialog(2);
                                    }
                                });
                                return;
                            }
                            return;
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{track.uri});
                        return;
                    }
                } else {
                    // A live stream whose last lookup failed skips the network and shows at once
                    // with TrackInfo2.empty(), which gives the title and description only.
                    boolean doTask = isNewHtml(track.uri);
                    if (doTask) {
                        this.pendingTrack = track;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(TrackInfo2 info) {
                                Radio173196.this.pendingTask = null;
                                // A null result records the uri as failed and keeps pendingTrack,
                                // while a result clears the failure mark and the pending track.
                                if (info == null) {
                                    Radio173196.this.lastBadHtml = track.uri;
                                } else {
                                    Radio173196.this.lastBadHtml = null;
                                    Radio173196.this.pendingTrack = null;
                                }
                                Radio173196.this.showTrackInfo(track, info);
                            }
                        };
                        StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(listener);
                        this.pendingTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio173196.this.removeDialog(3);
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
     * Request codes 1 to 3 are the menu groups passed by requestStoragePermissionAndSet. A grant
     * calls setTrackAsSound, with group 3 turned into flag 4. An empty result array, as from an
     * interrupted request, counts as a denial. The pending request is cleared afterward in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Acts only for expandable lists. A manager status of EXPANDED rebuilds the list, SAVED
     * reloads the file with a one day limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio173196_PlaylistManager.readStatus(this);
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

    /**
     * Marks that a configuration change is keeping this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores everything onCreate reads back. The dialog's scroll position is read from the live
     * view only while the info dialog is showing; otherwise no TrackInfoScrollY is written, and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START action and player type 3. BIND_AUTO_CREATE creates the
     * service if needed. Receivers are registered through LocalBroadcastManager, so
     * they see only broadcasts from inside this app process. The null checks keep each receiver
     * from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // Refreshes the controls at once with whatever service reference is held;
        // onServiceConnected refreshes them again when the binding completes.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync task and unbinds. Each receiver is unregistered and set to null,
     * so onStart registers a new one. The blink and progress loops stop, the time label is left
     * visible, and view references are cleared so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio173196_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // unbindService is called only while bound or binding, since unbinding a connection that is
        // not bound throws IllegalArgumentException.
        if (this.serviceBound || this.serviceStarting) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setVisibility(View.VISIBLE);
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A primary swatch of -1 leaves the controls background unchanged. The accent swatch goes to
     * applyThemeColor, where -1 falls back to the toolbar theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatch, int accentSwatch) {
        if (primarySwatch != -1) {
            this.toolbarColor = primarySwatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(accentSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns manager broadcasts into screen state. LOADED and EXPANDED replace the playlist with
     * the manager's current one, reset repeat to OFF, apply the saved shuffle mode, hand the list
     * to the service and refresh the rows. NOT_LOADED starts an expand. An ERROR with
     * ERROR_EXPANDING stops the spinner, while saving and loading errors change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playNow;
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is decided against the old playlist, before the field is replaced. The
                // service takes the new list only if it has none or holds the same playlist.
                playNow = Radio173196.this.audioService != null && (Radio173196.this.audioService.getPlaylist() == null || Radio173196.this.audioService.getPlaylist().isSamePlaylist(Radio173196.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio173196.this.getPlaylistMode();
                Playlist tempPlaylist = Radio173196_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Radio173196.this.playlist = tempPlaylist;
                    Radio173196.this.playlist.repeatMode = repeatMode;
                    Radio173196.this.playlist.shuffleMode = shuffleMode;
                    Radio173196.this.setAndUseTrackList(Radio173196.this.playlist);
                    Radio173196.this.setupPlaylistAdapter();
                    // A loaded list is saved back at once. An expanded one is not saved here,
                    // since expandPlaylist already asked the manager to save after expanding.
                    Radio173196.this.savePlaylist();
                    if (playNow) {
                        Radio173196.this.audioService.setPlaylist(Radio173196.this.playlist);
                        Radio173196.this.audioService.playerType = 3;
                    }
                    Radio173196.this.updateNowPlayingUi();
                    if (Radio173196.this.audioService != null && Radio173196.this.isPlaylistPlaying() && Radio173196.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio173196.this.blinkTimer != null) {
                        Radio173196.this.blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio173196.this.expandPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playNow = Radio173196.this.audioService != null && (Radio173196.this.audioService.getPlaylist() == null || Radio173196.this.audioService.getPlaylist().isSamePlaylist(Radio173196.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio173196.this.getPlaylistMode();
                Playlist tempPlaylist = Radio173196_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    Radio173196.this.playlist = tempPlaylist;
                    Radio173196.this.playlist.repeatMode = repeatMode;
                    Radio173196.this.playlist.shuffleMode = shuffleMode;
                    Radio173196.this.setAndUseTrackList(Radio173196.this.playlist);
                    Radio173196.this.setupPlaylistAdapter();
                    if (playNow) {
                        Radio173196.this.audioService.setPlaylist(Radio173196.this.playlist);
                        Radio173196.this.audioService.playerType = 3;
                    }
                }
                Radio173196.this.stopRefreshProgress();
            } else if (!"com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev614544.app620622.Radio173196.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be an exact PlaylistStatus constant name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio173196.this.stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts in the controls and ignores all of them while the service holds
     * another playlist. State changes update the title, buttons, time and blinking, then redraw
     * the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio173196.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio173196.this.audioService != null) {
                            Radio173196.this.setTrackTitle(Radio173196.this.audioService.getNowPlayingText());
                        }
                        // The pause button already shows while the track is preparing.
                        Radio173196.this.updatePlayPauseButtons(true);
                        if (Radio173196.this.blinkTimer != null && Radio173196.this.currentTimeView != null) {
                            Radio173196.this.blinkTimer.stop();
                            Radio173196.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio173196.this.seekBar != null) {
                            Radio173196.this.seekBar.setProgress(0);
                        }
                        Radio173196.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        if (Radio173196.this.seekBar == null) {
                            Radio173196.this.seekBar = (SeekBar) Radio173196.this.findViewById(R.id.seekbar);
                        }
                        if (Radio173196.this.seekBar != null) {
                            Radio173196.this.seekBar.setProgress(0);
                        }
                        Radio173196.this.setTimeText("0:00");
                        Radio173196.this.updatePlayPauseButtons(false);
                        if (Radio173196.this.blinkTimer != null && Radio173196.this.currentTimeView != null) {
                            Radio173196.this.blinkTimer.stop();
                            Radio173196.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop, the title is cleared unless it already reads no_track.
                        if (Radio173196.this.statusText != null && !Radio173196.this.statusText.equals(Radio173196.this.getString(R.string.no_track))) {
                            Radio173196.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio173196.this.updateNowPlayingUi();
                        Radio173196.this.updatePlayPauseButtons(true);
                        if (Radio173196.this.blinkTimer != null && Radio173196.this.currentTimeView != null) {
                            Radio173196.this.blinkTimer.stop();
                            Radio173196.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio173196.this.updatePlayPauseButtons(false);
                        if (Radio173196.this.blinkTimer != null) {
                            Radio173196.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio173196.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio173196.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    Radio173196.this.seekBar.setProgress(position);
                    Radio173196.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                // SEEK_POSITION defaults to 0 when the extra is missing.
                int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                Radio173196.this.setTimeText(TimeFormatter.format(position));
            } else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, any other text
                // becomes empty, unless the title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Radio173196.this.getString(R.string.no_track);
                } else if (Radio173196.this.audioService != null && Radio173196.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio173196.this.statusText != null && !Radio173196.this.statusText.equals(Radio173196.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Radio173196.this.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio173196.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's per-track flags in line with the files on
     * disk, the network and the player. The cached flag survives only while storage is available
     * and the file is present. DOWNLOADED entries without a file go back to NONE. Queued
     * downloads resume when connected. A PLAYING or STREAMING mark moves to STOPPED when that
     * track is no longer current. The field activity must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio173196 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist list = this.activity.playlist;
            boolean updated = false;
            if (list != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist, nowPlaying is AudioItem.empty().
                    // sameTrack then has no effect, because every use of it is combined with
                    // isCurrentPlaylist.
                    AudioItem nowPlaying = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop also ends as soon as the task is cancelled.
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;
                            boolean sameTrack = item.matches(nowPlaying);
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && this.activity.cacheFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameTrack)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current track's status follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while it is
                            // paused. Any other service state leaves the status as it is.
                            if (isCurrentPlaylist && sameTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file and storage checks run. Play status
                    // marks are left as they are.
                    int count = this.activity.playlist.size();
                    for (int pos = 0; pos < count && !isCancelled(); pos++) {
                        AudioItem item = this.activity.playlist.getItem(pos);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cacheFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Rows are redrawn only for a run that was not cancelled and changed something.
            if (!isCancelled() && updated.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Clears the track info fields before a lookup's result fills them. */
    void clearTrackInfo() {
        this.trackInfoTitle = null;
        this.trackInfoAlbum = null;
        this.trackInfoArtist = null;
        this.trackInfoYear = null;
        this.trackInfoShoutcast = null;
        this.trackInfoDescription = null;
    }

    /**
     * Resets the saved scroll offset, so the next info dialog opens at the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    /** Shows the track info fields in the info dialog's views, once the dialog has them. */
    void updateTrackInfoViews() {
        // Each of the six ids must be present in the inflated layout, because the views are used
        // without a null check. Only the text is set; visibility is left to onPrepareDialog.
        if (this.trackInfoView != null) {
            ((TextView) this.trackInfoView.findViewById(R.id.title_text)).setText(this.trackInfoTitle);
            ((TextView) this.trackInfoView.findViewById(R.id.artist_text)).setText(this.trackInfoArtist);
            ((TextView) this.trackInfoView.findViewById(R.id.album_text)).setText(this.trackInfoAlbum);
            ((TextView) this.trackInfoView.findViewById(R.id.year_text)).setText(this.trackInfoYear);
            ((TextView) this.trackInfoView.findViewById(R.id.shoutcast_text)).setText(this.trackInfoShoutcast);
            ((TextView) this.trackInfoView.findViewById(R.id.description_text)).setText(this.trackInfoDescription);
        }
    }
}
