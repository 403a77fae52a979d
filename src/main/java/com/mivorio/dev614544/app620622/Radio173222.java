/*
 * Runs a track-list screen for radio streams. It builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, previous and next requests to the bound AudioService
 * as service intents. The playlist is either built from resource arrays in onCreate or delivered
 * by PlaylistManagerReceiver after a load or expand request to the playlist manager service.
 * onStart binds the audio service and registers three local broadcast receivers, and onStop
 * unregisters them; those receivers keep the title, time, seek bar and play/pause buttons current.
 * Context-menu items open track-info dialogs, share a track, queue cache work, or set a track as a
 * ringtone once permission checks pass.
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
 * Acts as its own click listener and as both callbacks of AudioListAdapter; refreshList passes
 * this activity to the adapter for all three roles, so row taps reach onItemClick and long presses
 * reach onCreateItemContextMenu.
 */
public class Radio173222 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Ids passed to showDialog and removeDialog. DIALOG_TRACK_INFO shows the collected info.
     * DIALOG_GETTING_INFO is the progress dialog, and preparing it is what starts the background
     * fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * The first three codes serve both as permission request codes and as switch cases in
     * requestRingtonePermissionAndSet and onRequestPermissionsResult, so each maps to exactly one
     * RingtoneManager type. REQUEST_WRITE_SETTINGS comes back through onActivityResult and must
     * differ from the other three.
     */
    private static final int REQUEST_SAVE_RINGTONE = 1;
    private static final int REQUEST_SAVE_SOUND = 2;
    private static final int REQUEST_SAVE_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Set from onToolbarSwatchReady and used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether the title should
     * be blanked.
     */
    private String statusText;
    /**
     * Both colors start at this value and keep it until applyThemeColors assigns a theme or
     * toolbar color.
     */
    private int currentColor = -536870913;
    private int contrastColor = -536870913;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    /**
     * Created on the main thread when the activity is constructed, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * One toast is reused so that a new message replaces the visible one rather than queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; many methods check
     * it for null before they send service intents.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so onStart does not bind a second time while a connection
     * is pending and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceStarting = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask2 cacheServiceHolder;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * refreshNeeded decides whether the options menu keeps the refresh item. progressActive
     * records that refresh progress should be shown once refreshItem exists.
     */
    private boolean refreshNeeded;
    private boolean progressActive;
    private MenuItem refreshItem;

    /**
     * The list this screen shows. onServiceConnected may replace it with the service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means the accent color has not been read yet; onCreate fills it from AppInfo.
     */
    int accentColor = -1;
    /**
     * Scroll offset of the info dialog. It is captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after a recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts for the five sections of the info dialog, filled by setTrackInfo and saved with the
     * instance state; an empty or null text hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. The context menu sets it, onPrepareDialog reads it, and
     * showTrackInfo clears it; it is also saved so a recreated activity can reopen the progress
     * dialog.
     */
    AudioItem pendingTrack;
    TrackInfoTask fetchTask;
    /**
     * Uri of the last stream whose info came back empty. isNewHtml compares against it so the same
     * live stream is not fetched again; it is volatile because it is also written from posted
     * runnables.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open. The dialog's OK and cancel handlers clear
     * it, and it is saved so the dialog content is restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Whether the track resources describe a playlist that must be expanded by the playlist
     * manager. It selects between manager loading and local building, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set only for a fresh launch that does not come from a notification; whichever of refreshList
     * and onServiceConnected sees it first with a usable service plays track 0 and clears it.
     */
    private boolean autoPlayOnStart;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * precedence over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * Remember which sound operation and which track are waiting on a permission answer; -1 means
     * nothing is pending. The permission callbacks read these instead of parameters.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Gate the ringtone, notification, alarm and share entries of the item context menu;
     * shareAsAction chooses whether Share stays in the options menu as an always-shown action or
     * is removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;
    /**
     * Visibility phase of the blinking time display, flipped on each blinker tick.
     */
    private boolean blinkState = false;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the activity is retained for a configuration change and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask syncTask;

    private AudioServiceReceiver audioServiceReceiver;

    //=====================================================================================

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Reaches the service object through the binder's serviceRef instead of through a method
        // on the binder.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            // Runs after audioService is assigned because updateNowPlaying does nothing while it
            // is null.
            updateNowPlaying();

            // Blink the time display if playback is paused
            if (audioService != null && isPlaybackActive()) {
                // A paused service that is playing this playlist makes the time display blink, the
                // same as a Paused broadcast would.
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {

                // Make sure service is sharing the same playlist data
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service receives this playlist without being told to start playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already holds the same playlist, the screen adopts the
                    // service's instance and gives it to the adapter, so rows show the service's
                    // current index and state.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter listAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Precedence reads as isStopped || (isPaused && not same playlist). A service
                // paused on this playlist therefore gives false, and reopening the screen does not
                // restart that track, while one paused on another playlist gives true.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // Both auto-play flags are cleared whether or not playback starts, so auto-play
                // happens at most once for each launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

//=====================================================================================

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at one data file and then merges this screen's own cache file
        // into it; the order of the two calls is kept as written.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio173222_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Cleared together with cacheBound when the cache service goes away.
            cacheServiceHolder = null;
        }
    };

//=====================================================================================

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick sets the visibility from blinkState and then flips it, so the time text
        // alternates between shown and hidden; stopBlinking leaves it visible.
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    private SeekBar seekBar;
    private TextView titleView;

//=====================================================================================

    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once per run; -1 means no position and shows 0:00. The
        // runnable re-posts itself every second only while the service is playing, so the loop
        // ends by itself on pause or stop.
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    // Update the seek bar and the displayed time
                    position = audioService.getPosition();
                    if (position != -1) {
                        // With a seek bar the bar and the time move together; the branch below
                        // updates the time text alone.
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat in 1 second
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    // Same update without a seek bar; the repeat is posted on the time view
                    // instead.
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

//=====================================================================================

    private String buildNowPlayingText(AudioItem item) {

        // Builds the "listening to" text for sharing. A null item, or one with no title and no
        // file, yields an empty text.
        String showTitle = "";
        // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); with only an
        // album it is Song (Album). A remote item then has a space and its uri appended.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty; a bare title stays unchanged.
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Remote tracks include their uri in the shared text, so the receiver gets the
                // link as well.
                if (item.isRemote()) {
                    // Show the link as well as the title
                    showTitle = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    showTitle = title;
                }
            }
            else {
                // Track has no title - fall back to the file
                String file = item.uri;
                // With no title, the uri alone is used, and with no uri either the result is
                // empty.
                if (file != null && file.length() > 0) {
                    showTitle = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format string. An empty result stays empty,
        // which tells callers to use their own default text.
        return showTitle.length() > 0 ? getString(R.string.listening_to, showTitle) : "";
    }

    /**
     * Stores the request and index before any check, because when permission must be asked for,
     * the answer arrives in onRequestPermissionsResult, which reads them from the fields.
     */
    private void requestRingtonePermissionAndSet(int request, int index) {
        pendingPermissionRequest = request;
        pendingRingtoneIndex = index;
        // Without storage write permission the method either explains first, when the platform
        // says a rationale should be shown, or asks directly; in both cases it returns and the
        // work continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Explain why the permission is needed before asking for it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Uses the stored pendingPermissionRequest as the request code, so
                                // the answer is routed to the matching case.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    ActivityCompat.requestPermissions(Radio173222.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                }
                                else {
                                    // Declining or cancelling the explanation abandons the
                                    // operation by clearing both pending fields.
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneIndex = -1;
                            }
                        });
                return;
            }
            // A direct request also returns at once; the sound is set only if the answer is a
            // grant.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }

        // Permission already granted - continue with the operation
        switch (request) {
            // Maps each request code to its RingtoneManager sound type; any other code does
            // nothing.
            case REQUEST_SAVE_RINGTONE:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SAVE_SOUND:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SAVE_ALARM:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after a completed operation so a later settings or permission callback does not
        // repeat it.
        pendingPermissionRequest = -1;
        pendingRingtoneIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist. maxAgeMS limits how old
     * the saved data may be: onCreate passes 0 when a track-info dialog has to be restored and one
     * day otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMS) {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.action.LOAD", null,
                this, Radio173222_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173222_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Called by the fetch task's listener. The fetch fields are cleared at once, and the dialog
     * work is posted to handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        fetchTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removes the progress dialog, fills the fields, resets the scroll and then
                    // shows the info dialog, whose onPrepareDialog copies the fields into its
                    // views.
                    removeDialog(DIALOG_GETTING_INFO);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // An empty result records this uri, so onPrepareDialog shows empty info for
                    // the same live stream without fetching again.
                    if (info == null || info == TrackInfo2.empty()) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    /**
     * removeDialog drops the dialog, so onCreateDialog inflates it again on its next showDialog.
     */
    void refreshTrackInfoViews() {
        // The info dialog is built again from the fields when it is next shown.
        removeDialog(DIALOG_TRACK_INFO);
    }

    void setLastPlayStatsSongId() {
        // This screen keeps no play statistics, so there is no song id to set.
    }

    /**
     * Writes the mode into this playlist and into the service's playlist, which may be the same
     * object. It then saves the mode name to the audio preferences, where getShuffleMode reads it
     * first. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Options-menu callers pass null, so only the shuffle button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode through the service, stores it on the playlist and saves its name.
     * PlaylistManagerReceiver sets repeat back to OFF on every load or expand, so the saved value
     * is not read back by any code here.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String shoutcast;
        // The TrackInfo2.empty() instance is compared by reference, so it counts as no info just
        // like null.
        if (info != null && info != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title Radio X with song title Tune gives Radio X, a blank line, then
            // Tune; an empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Builds five lines: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, each formatted from string resources.
            shoutcast = new StringBuilder()
                    .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always cleared, so their sections are hidden in the info
        // dialog; only title, stream details and description can show.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by which. The cancel
        // listener covers back presses and taps outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing and while the service holds this playlist; otherwise
        // play is shown, so exactly one of the two is visible once both are found.
        boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            // The buttons are looked up lazily because this can run before or after the controls
            // are inflated.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file at the path the cache
        // service reports for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewHtml(String html) {
        // A null uri never counts as new, so it is never fetched.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Used when the app cannot change system settings. The pending fields are stored first because
     * the answer comes back through onActivityResult, which resumes the storage-permission step
     * with them.
     */
    private void requestWriteSettingsPermission(int request, int index) {
        pendingPermissionRequest = request;
        pendingRingtoneIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Let the user grant the permission in the System Settings screen
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        }
                        else {
                            pendingPermissionRequest = -1;
                            pendingRingtoneIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneIndex = -1;
                    }
                });
    }

    /**
     * Both callers pass the playlist field itself. When the service's playlist is a different list
     * that is not the same playlist, the method returns and the service keeps its own list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // A service playlist equal to this one needs no index work; its player state is
                // still copied and the new list handed over.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the current track over to the new playlist
                    int index = current.getCurrentIndex();
                    // When the service's own index is missing or no longer points at the item
                    // being played, that item is looked up in the new list, first as the same item
                    // and then by uri. Example: the playing track moved from row 3 to row 5 after
                    // expansion, so index becomes 5.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and is skipped by isValidIndex, leaving
                    // the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state onto the new list before the service
                // receives it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; later calls only replace the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means derive the color from the toolbar theme's control color. If that theme
        // attribute is missing, currentColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
                currentColor = color;
            }
        }
        else {
            currentColor = color;
        }
        // contrastColor starts as currentColor and is replaced by the theme's accent color when
        // the toolbar theme exists.
        contrastColor = currentColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            contrastColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), currentColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, and the title and time texts use the
        // same color; views missing from the layout are skipped.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(currentColor);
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

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * for ringtones a phone service. Each failure shows a long toast and stops.
     */
    private void setTrackAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // A device without a phone service is refused only for the ringtone type;
                    // notification and alarm sounds continue.
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Hands the item, its playlist folder and the sound type to
                    // SetRingtoneService, which reports back with broadcasts handled by
                    // SetRingtoneReceiver.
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
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // The time view is looked up on first use and again after onStop clears views.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Sets the current index before the playlist is given to the service, so the service starts
     * from that track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Needs a row at the index in the adapter and a service reference; otherwise only the
        // playlist index changes.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateNowPlaying set the title again, because that method
            // writes the title only when titleView is null.
            titleView = null;
            // A service reference without a live binding, as after onStop, is bound again with the
            // same intent; onServiceConnected then calls updateNowPlaying.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    private void setTitleText(String text) {
        statusText = text;
        // The title view is looked up lazily, and it is nulled in onStop and playTrack to force a
        // fresh title.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Only the three RingtoneManager types used by this screen are accepted; any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private static String getEventName() {
        // Returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild through the playlist manager. A descriptor with path, modes and owner
     * is published as the manager's current playlist first, then the resource array ids for files,
     * titles, descriptions and types are sent. The manager saves after expanding and reports with
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio173222_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio173222/radio_playlist_620622_614544_173222";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        // Repeat always starts OFF, while shuffle comes from the saved preference.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio173222_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173222_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173222_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173222_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173222_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173222_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Turns on refresh progress now, or once the menu exists; PLAYLIST_EXPANDED or an
        // expansion error turns it off.
        updateRefreshItem();
    }

    /**
     * Does nothing before the RecyclerView exists. The adapter is created once and later only
     * receives the new playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Attach the playlist to the list adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio173222));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the list position saved by saveListIndex in the activity's own preferences; 0
        // when nothing was saved.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same auto-play rule as onServiceConnected; whichever of the service connection and the
        // playlist arrives second performs it. autoPlayTrack wins over autoPlayOnStart, and play
        // happens only if the service is stopped or paused on another playlist.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !current) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending track or start flag there is nothing to play, so the method
                // returns early.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean current = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !current) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named preferences file, separate from getPreferences, which is private to this
        // activity; shuffle and repeat modes are kept here.
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Lookup order: saved preference, then this playlist, then the service, then SEQUENTIAL.
     * valueOf throws if the saved name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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

    private void saveListIndex() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example with an empty list, and is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Also records the playlist's player state name and current index; name()
                    // requires playerState to be non-null.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlaybackActive() {
        // The service counts as playing this screen's list only when its playlist matches this
        // one; most UI updates and broadcasts are ignored otherwise.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            // The time view is made visible again so a stop in the hidden phase does not leave it
            // blank.
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 changing system settings needs no runtime grant, so the answer is
        // always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE means no
        // phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view is expanded at once and progressActive
     * becomes false. Without it, progressActive becomes true so onCreateOptionsMenu starts the
     * progress once the item exists.
     */
    private void updateRefreshItem() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        }
        else {
            // The menu isn't ready yet - start the progress once it is
            startLater = true;
        }
        progressActive = startLater;
    }

    private void resetProgress() {
        if (seekBar == null) {
            // The seek bar is looked up lazily and may be absent from the layout.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            // Collapses the refresh action view and clears the deferred flag so a later menu
            // creation does not restart it.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    private void updateNowPlaying() {
        // Only acts when the service plays this playlist; otherwise the screen keeps its own title
        // and time.
        if (audioService != null && isPlaybackActive()) {
            if (audioService.isActive()) {
                // The title is written only when titleView is still null, so a title set by a
                // now-playing broadcast is not overwritten here.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Removing the runnable before posting keeps a single one-second update loop even
                // when this runs several times.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                // A service that is not active shows 0:00.
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes this playlist as the manager's current playlist before starting the save, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.action.SAVE", null,
                this, Radio173222_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173222_playlist.json");
        Radio173222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

//=====================================================================================

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (trackIndex < 0) {
            return;
        }

        // Update the track list and start playing
        playTrack(trackIndex);

        // Both calls are made only for their results, which are not used.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        // Nothing is added for a missing playlist or an index outside it. Each entry's group id
        // selects the case in onContextItemSelected, and its item id carries the track index.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Get the track
        AudioItem item = playlist.getItem(trackIndex);

        if (item != null) {
            // The Track Info entry, group 6, is added only when the item exists; the menu header
            // falls back to a generic title otherwise.
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone also requires a phone service, matching the check in setTrackAsSound.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

//=====================================================================================

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title resource as the toolbar.
        return getString(R.string.Radio173222_activity_title);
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
        // Delegates to the shared static helper with the material argument as written.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

//=====================================================================================

    @Override
    protected void onActivityResult(int request, int result, Intent data) {

        // Returning from the system write-settings screen: when the grant is now present, the
        // stored request continues with the storage-permission step; otherwise it is dropped.
        if (request == REQUEST_WRITE_SETTINGS) {
            // We've done something with the System Settings screen. See if it
            // changed the write permission.
            if (canWriteSettings()) {
                // Permission now granted - re-issue request
                if (pendingPermissionRequest != -1  && pendingRingtoneIndex != -1) {
                    requestRingtonePermissionAndSet(pendingPermissionRequest, pendingRingtoneIndex);
                }
            }
            else {
                // Permission not granted - forget the request
                pendingPermissionRequest = -1;
                pendingRingtoneIndex = -1;
            }
        }

        // Other request codes go to the superclass unchanged.
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Without a service reference the play, pause and stop buttons do nothing.
            if (id == R.id.play) {
                // Play button
                if (audioService != null) {

                    // Make sure the audio service has the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // set the current track in the current playlist
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                    return;
                }
            }
            else if (id == R.id.pause) {
                // Pause button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.stop) {
                // Stop button
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return;
                }
            }
            else if (id == R.id.prev) {
                // Previous track
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                        Toast.makeText(this,
                                getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            else if (id == R.id.next) {
                // Next track
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                        Toast.makeText(this,
                                getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            }
            else if (id == R.id.indicator_repeat) {
                // Toggle Repeat Mode
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeat) {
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
                return;
            }
        }
    }

//=====================================================================================

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index. -1 is a menu item not built by onCreateItemContextMenu.
        int index = item.getItemId();
        // -1 marks an item not created by onCreateItemContextMenu; it goes to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean changedCache = false;

        int group = item.getGroupId();
        switch (group) {

            // Groups 1 to 3 first make sure system settings can be written, then take the
            // storage-permission route. A group whose flag is off falls to the final return true,
            // so the click is still consumed.
            case 1:
                // Set As Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        // Permissions granted - continue with operation
                        requestRingtonePermissionAndSet(REQUEST_SAVE_RINGTONE, index);
                    }
                    else {
                        // Need request to modify System Settings
                        requestWriteSettingsPermission(REQUEST_SAVE_RINGTONE, index);
                    }
                    return true;
                }
                break;

            case 2:
                // Set As Notification Sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        // Permissions granted - continue with operation
                        requestRingtonePermissionAndSet(REQUEST_SAVE_SOUND, index);
                    }
                    else {
                        // Need request to modify System Settings
                        requestWriteSettingsPermission(REQUEST_SAVE_SOUND, index);
                    }
                    return true;
                }
                break;

            case 3:
                // Set As Alarm Sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        // Permissions granted - continue with operation
                        requestRingtonePermissionAndSet(REQUEST_SAVE_ALARM, index);
                    }
                    else {
                        // Need request to modify System Settings
                        requestWriteSettingsPermission(REQUEST_SAVE_ALARM, index);
                    }
                    return true;
                }
                break;

            // Builds a plain-text SEND intent from buildNowPlayingText, or from the app name when
            // that text is empty; a missing track or playlist shows a toast and sends nothing.
            case 4:
                // Share selected track
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String text = buildNowPlayingText(track);

                            if (text.length() == 0) {
                                // Build standard text
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);

                        }
                        else {
                            Toast.makeText(this,
                                    getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Showing the progress dialog starts the fetch, because onPrepareDialog reads
            // pendingTrack.
            case 6:
                // Track Info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {

                        pendingTrack = track;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                break;

            // Only downloadable tracks that are not live streams qualify. After the download the
            // cache service fires a PendingIntent that plays the track through AudioService.
            case 11: // Download and play when done
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                        // Get a unique request code for the playback intent
                        int requestCode = IdGenerator.next();

                        // Build a playback intent to send to the download service
                        Playlist currentPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173222_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", trackTitle);
                        }
                        // The play intent carries a second PendingIntent that reloads this
                        // screen's saved playlist, so the service can rebuild the list it plays
                        // from.
                        Intent loadIntent = Radio173222_PlaylistManager.createLoadIntent(this, "Radio173222_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playbackIntent;
                        playbackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playbackIntent != null) {
                            // A bound cache service gets the request directly; otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the uri, the
                            // auto-play flag and the playback PendingIntent.
                            AudioCacheService audioCacheService = cacheService;
                            if (audioCacheService != null) {
                                // Pass the request down to the audio cache service
                                audioCacheService.startDownload(track.uri, false, true, playbackIntent);
                            }
                            else {
                                // Cache service not running - start it
                                Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playbackIntent);
                                startService(cacheIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                        return true;
                    }
                }
                break;

            // Same eligibility as the download-and-play case, but without auto-play.
            case 12: // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        AudioCacheService audioCacheService = this.cacheService;
                        if (audioCacheService != null) {
                            // Pass the request down to the audio cache service
                            audioCacheService.downloadFile(track.uri);
                            return true;
                        }

                        // Cache service not running - start it
                        Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                        cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Cancelling a download needs a bound cache service; without one the case falls
            // through to return true without doing anything.
            case 13: // Uncache
                if (playlist != null) {
                    AudioCacheService audioCacheService = this.cacheService;
                    if (audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Pass the request down to the audio cache service
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                }
                break;

            // Both group ids start the track at once through playTrack.
            case 14:
            case 15:
                // Play Now
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service is playing.
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Clears saved progress for the track. For the service's current track the live
            // position is reset as well; for any other track only the cache entry changes, and
            // only when a cache service is bound.
            case 18:
                // Mark the track as not played
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        changedCache = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);

                        changedCache = true;
                    }

                    // Rows are redrawn so the progress shown resets; the case also ends with true
                    // when there is no adapter.
                    if (changedCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete goes to a bound cache service directly, or starts the service with a DELETE
            // intent carrying the uri.
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        AudioCacheService audioCacheService = this.cacheService;
                        if (audioCacheService != null) {
                            // Pass the request down to the audio cache service
                            audioCacheService.deleteCachedFile(track.uri);
                            return true;
                        }

                        // Cache service not running - start it
                        Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

//=====================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Call the superclass
        super.onCreate(savedInstanceState);


        // Created before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173222_activity_title);

        // Inflate the music controls ViewStub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub's place. setInflatedId(View.NO_ID) leaves
        // the inflated root with the id from its own layout file; a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Find the play, pause, and stop buttons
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

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView and its layout manager are set before refreshList, which needs both.
        recyclerView.setHasFixedSize(true);

        // Create a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // restore from instance state
        boolean showingTrackInfoAgain = false;
        // Restores the info dialog texts, status, menu flags and expandable flag.
        // showingTrackInfoAgain becomes true when the dialog was open or a fetch was pending,
        // which makes the playlist load return at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfoAgain = showingTrackInfo;
            // LastBad7Html is the key onSaveInstanceState uses; the two must match.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showingTrackInfoAgain = true;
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
                setTitleText(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether there is a pending item passed in as an intent extra
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Check for a track to play automatically
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }

            // Check for being launched from a notification
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Set autoplay-on-start if not an orientation change
        autoPlayOnStart = savedInstanceState == null && !fromNotification;


        // See if the playlist manager already has a playlist for this activity
        if (Radio173222_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // No UI state - reset playlist expandable flag
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173222_track_types, R.array.Radio173222_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Turn the refresh progress indicator back on while expanding
            if (Radio173222_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        else {
            // Initialize playlist expandable flag
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173222_track_types, R.array.Radio173222_track_files);

            // Expandable playlists always come from the manager, asynchronously through
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the list stays without a playlist until
            // then.
            if (playlistExpandable) {
                // Load playlist from playlist manager
                refreshNeeded = true;
                long maxAgeMS;
                if (showingTrackInfo || showingTrackInfoAgain) {
                    // Return data immediately even if old
                    maxAgeMS = 0L;
                }
                else {
                    // Don't return tracks if expired (a full day in millisecs or more)
                    maxAgeMS = 1000L * 60L * 60L * 24L;
                }

                // Kick off load via playlist manager
                loadPlaylist(maxAgeMS);
            }
            else {
                // Create the playlist locally
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio173222/radio_playlist_620622_614544_173222";
                Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Radio173222_track_files, R.array.Radio173222_track_titles, R.array.Radio173222_track_descriptions, R.array.Radio173222_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                // Attach the playlist to the list adapter
                refreshList();
            }
        }

        // Let the media volume buttons control stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the content Ad view
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the current activity rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the display rotation when a display is returned.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Inflates a fresh info view each time the dialog is created. OK and cancel both clear
            // showingTrackInfo so the dialog is not reopened after recreation.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            // The progress dialog's cancel handler stops a running fetch and removes the dialog,
            // so the next showDialog builds it again and onPrepareDialog starts a new fetch.
            case DIALOG_GETTING_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (fetchTask != null) {
                            fetchTask.cancel(true);
                            fetchTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareAsAction the Share item is forced into the toolbar with its icon; otherwise it
        // is removed.
        if (shareAsAction) {
            // Show Share as an action
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Only show Refresh option for expandable playlists
        if (refreshNeeded) {
            // Get a reference to the refresh action
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                // Start displaying the progress in the refresh item
                updateRefreshItem();
            }
        }
        else {
            // Clear the reference to the action button
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class overload that takes the inflater and a flag, passed here as false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again when the base class reports a delayed ad load.
        super.onDelayedAdLoad();

        // Initialize the content Ad view
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel any tasks
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingTrack = null;
        // Cleared so no late callback sends intents through a service reference after destruction.
        audioService = null;

        super.onDestroy();
    }

//=====================================================================================

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        String message = null;
        String text;
        boolean handled = false;

        switch (id) {

            // Saves the list position before expansion so refreshList scrolls back to it when
            // PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                // Reload playlist
                saveListIndex();

                // Request expansion by the Playlist Manager
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // Stop audio playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Always shows the no_current_track toast; no scrolling happens.
            case R.id.goto_current_track:
                // Display current track
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // message is still null here, so setShuffleMode and setRepeatMode show no toast for
            // options-menu choices.
            case R.id.shuffle_mode_on:
                // Show shuffle on
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                // Shuffle items pass no message, so no toast.
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // Show shuffle off
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                handled = true;
                break;

            // The repeat entries are handled only when a playlist exists; otherwise they fall to
            // the superclass.
            case R.id.repeat_mode_off:
                // Show repeat off
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                // Show repeat one
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                // Show repeat all
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share "now playing" text
                text = "";
                // Prefers the service's now-playing text unless it is empty or the no_track
                // placeholder. A remote current item then gets its uri appended after a space, and
                // that link is shared even when the text is empty.
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem track = audioService.getCurrentItem();

                    if (track != null && track.isRemote()) {
                        // Include the link in the shared text
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Example: nothing known gives the listening_to text built with the app name.
                if (text.length() == 0) {
                    // We don't know what is playing - show the default.
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);

                startActivity(intent);

                handled = true;
                break;

            default:
                break;
        }

        // Unhandled ids go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

//=====================================================================================

    @Override
    protected void onPause() {
        super.onPause();

        // Save the current item index to the preferences file
        saveListIndex();

        // Mark the retaining configuration flag as not set
        retainingConfig = false;
    }

//=====================================================================================

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time showDialog is called for these ids, even when the dialog already exists.
        super.onPrepareDialog(id, dialog);

        // Copy the current data to the track info views
        if (id == DIALOG_TRACK_INFO) {
            // Copies the fields only while the dialog is meant to be showing.
            if (showingTrackInfo) {
                View view = null;
                if (trackInfoView != null) {
                    view = trackInfoView;
                }
                if (view != null) {
                    TextView textView = (TextView)view.findViewById(R.id.title_text);
                    if (textView  != null) {
                        String text;
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        else {
                            text = trackInfoTitle;
                        }
                        textView.setText(text);
                    }

                    // Each of the five sections hides its heading, rule and text together when its
                    // field is empty or null, and shows all three with the text otherwise.
                    View heading = view.findViewById(R.id.artist_heading);
                    View line = view.findViewById(R.id.artist_line);
                    textView = (TextView)view.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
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

                    heading = view.findViewById(R.id.album_heading);
                    line = view.findViewById(R.id.album_line);
                    textView = (TextView)view.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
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

                    heading = view.findViewById(R.id.year_heading);
                    line = view.findViewById(R.id.year_line);
                    textView = (TextView)view.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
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

                    heading = view.findViewById(R.id.shoutcast_heading);
                    line = view.findViewById(R.id.shoutcast_line);
                    textView = (TextView)view.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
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

                    heading = view.findViewById(R.id.description_heading);
                    line = view.findViewById(R.id.description_line);
                    textView = (TextView)view.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_INFO) {
            if (pendingTrack != null) {
                final AudioItem track = pendingTrack;
                // Live streams use StreamInfoTask2 unless this uri already returned empty info, in
                // which case empty info is shown at once without a network fetch.
                if (track.type.isLiveStream()) {
                    // Fetch the stream metadata unless this HTML was already found to be bad
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 result) {
                                showTrackInfo(track, result);
                            }
                        };
                        StreamInfoTask2 streamTask = new StreamInfoTask2(listener);
                        fetchTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                }
                else {
                    // Create result listener
                    pendingTrack = track;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 result) {
                            showTrackInfo(track, result);
                        }
                    };
                    // Asset tracks read their metadata from the asset file. The path is prefixed
                    // with the playlist folder when there is one; example: folder radio and uri
                    // a.mp3 open radio/a.mp3.
                    if (track.isAsset()) {
                        // Read the metadata from the asset file
                        MetadataTask task = new MetadataTask(listener);
                        fetchTask = task;
                        try {
                            String relativePath;
                            relativePath = track.uri;
                            String basePath = playlist != null ? playlist.folder : null;
                            if (basePath != null && !"".equals(basePath)) {
                                relativePath = basePath + "/" + relativePath;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(relativePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            fetchTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(track, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Other tracks are read from their uri with StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        fetchTask = task;
                        task.execute(new String[]{track.uri});
                    }
                }
            }
            else {
                // Without a pending track, as after recreation with nothing to fetch, the progress
                // dialog is removed; the removal is posted so it runs after the current show
                // completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        // The permission answer carries only the request code, so the track comes from
        // pendingRingtoneIndex. A denial or an empty result does nothing.
        switch (request) {
            case REQUEST_SAVE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - start the operation
                    setTrackAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SAVE_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - start the operation
                    setTrackAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SAVE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted - start the operation
                    setTrackAsSound(pendingRingtoneIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }

        // Clear the pending request
        pendingPermissionRequest = -1;
        pendingRingtoneIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Restart background loading if needed
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio173222_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        // Call the superclass
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {

        // Call the superclass
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Remember that the activity is being recreated for a configuration change
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save state information
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Keys written here must match the ones read in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        IntentFilter filter;
        super.onStart();

        // Read from the podcast preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio service
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to receive state changes from the Audio Service
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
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

        // Register to receive broadcasts when a ringtone or notification sound has been set
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Register to receive broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Has no effect until the service is connected; onServiceConnected calls it again then.
        updateNowPlaying();
    }

//=====================================================================================

    @Override
    protected void onStop() {

        super.onStop();

        // Let the playlist manager save the playlist
        if (playlistExpandable && !Radio173222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancel any background sync that may be running
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from the service
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Stop receiving broadcasts from the Audio Service
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving broadcasts when a ringtone or notification sound has been set
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop receiving broadcasts from the playlist manager
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again, and the progress loop,
        // blinking and refresh progress all stop.
        titleView = null;
        seekBar = null;
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        // -1 means no toolbar color was provided. The text color is passed on as is, and -1 there
        // means derive the color from the toolbar theme.
        if (backgroundColor != -1) {
            // Paints the controls bar with the toolbar color when one is provided.
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

//=====================================================================================

    @Override
    protected void onUserLeaveHint() {
    }

//=====================================================================================

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

//=====================================================================================

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts;
         * the action is read and compared, but nothing on screen changes for either.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: adopting a loaded or expanded playlist, starting an
     * expansion when loading finds nothing usable, and stopping refresh progress on an expansion
     * error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean syncService = false;
            // syncService is decided before playlist is replaced, so it compares the service's
            // list with the old one; an empty service or the same playlist means the service
            // receives the new list.
            if ("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncService = true;
                }
                // A loaded playlist always gets repeat OFF and the saved shuffle mode before it is
                // synced, shown and saved again.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist loaded = Radio173222_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Brings the title and time up to date and blinks the time if the service is
                    // paused on this playlist.
                    updateNowPlaying();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // Nothing loaded, for example saved data older than the allowed age, starts a full
            // expansion instead.
            if ("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Handled like a load but not saved again here, because expandPlaylist asks the
            // manager to save after expanding. Refresh progress stops even when no playlist
            // arrives.
            if ("com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    syncService = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getShuffleMode();
                Playlist expanded = Radio173222_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshing();
                return;
            }
            // Only ERROR broadcasts reach the switch. The STATUS extra is converted with valueOf,
            // which throws for a name that is not a PlaylistStatus, and only ERROR_EXPANDING stops
            // refresh progress.
            if (!"com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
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
     * Turns the audio service's state, position, now-playing text and error broadcasts into screen
     * updates for this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so this screen's
            // controls reflect only its own list.
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // valueOf throws if the STATE extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets time and seek
                    // bar.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows play; the title is blanked unless it
                    // shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    // Playing calls updateNowPlaying, which restarts the one-second progress loop.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and blinks the time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn so each can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0 and shows 0:00.
                int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                }
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A real text is blanked while the
                // service is stopped and the title is not already no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // Only ERROR reaches this branch; a non-null message replaces the title.
            if (!"com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

//=====================================================================================

    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads the playlist, cache service and audio service through this reference
         * rather than the enclosing instance.
         */
        Radio173222 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            // Becomes true when any cache entry changes, which makes onPostExecute redraw the
            // list.
            boolean changedCache = false;

            // Make sure we have something to sync
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // See if we are updating the current playlist or another
                    boolean updatingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = updatingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each item, so a cancel from onStop ends the walk
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.cacheService.isDownloaded(cacheKey)) {
                                // Check the cached status and whether the file still exists
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                // A cached entry stays cached only while storage is available and
                                // its file exists. Otherwise it is switched back to streaming.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // File is gone - switch cached item to a stream
                                        activity.cacheService.setCached(cacheKey, false);
                                        changedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(cacheKey, true);
                                    }
                                    else {
                                        // File is gone - clear cache item
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }

                                // status is read from cacheItem after the updates above.
                                CacheItem.CacheState status = cacheItem.state;
                                // While downloading is allowed, a queued remote track that is not
                                // a live stream is sent for download again.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    // Download allowed and track queued - try the download again
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!updatingCurrent || !isCurrent)) {
                                    // Item is stuck PLAYING/STREAMING - mark it as STOPPED
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }

                            // Update the status of the current item
                            if (updatingCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                    }
                                    changedCache = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changedCache = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the file reconciliation runs; queued downloads
                    // and playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheKey = item.uri;

                            if (activity.cacheService.isDownloaded(cacheKey)) {
                                // Check the cached status and whether the file still exists
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);

                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // An entry whose file is still present needs no change and
                                        // skips changedCache.
                                        continue;
                                    }
                                    // File is gone - switch cached item to a stream
                                    activity.cacheService.setCached(cacheKey, false);
                                } else {
                                    // Entries in any state other than DOWNLOADED are left
                                    // untouched.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCached(cacheKey, true);
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedCache = true;
                            }
                        }
                    }
                }
            }

            // Tell whether the playlist adapter needs to be refreshed
            return new Boolean(changedCache);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Refresh the list if the cache status changed
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // RecyclerView still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
