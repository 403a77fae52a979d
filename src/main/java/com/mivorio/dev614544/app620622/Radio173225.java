/*
 * Shows a radio playlist in a list with play, pause and stop controls, and keeps those controls in
 * step with AudioService, which it binds to and hears from through local broadcasts. onCreate
 * either builds a fixed playlist from resource arrays or asks Radio173225_PlaylistManager to load
 * or expand one, which comes back as a broadcast to PlaylistManagerReceiver. onStart binds and
 * registers the receivers, and onStop saves, unbinds and unregisters. The service connection and
 * the playlist receiver both hand the playlist to the service and may start auto-play, whichever
 * of them runs last. Context menu actions set a track as a ringtone, notification or alarm sound
 * after permission steps, share a description, manage downloads and open a track info dialog
 * filled by background tasks.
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

public class Radio173225 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity is
     * reachable, passing this activity and the tag "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * True when the resource arrays describe a playlist that Radio173225_PlaylistManager must
     * expand, rather than one built directly in onCreate. It is computed in onCreate or restored
     * from saved state, and it decides whether onRestart refreshes the list and onStop saves it.
     */
    private boolean playlistExpandable;

    /**
     * IDs of the managed dialogs; onCreateDialog and onPrepareDialog switch on them, and the
     * nested helper classes remove and show dialogs by the same values, so the two must stay
     * distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * 1, 2 or 3 for ringtone, notification or alarm while a permission step is outstanding, else
     * -1. The same value is passed as the permission request code, which lets
     * onRequestPermissionsResult map the answer back to a sound type.
     */
    private int pendingSoundType = -1;
    /**
     * Set together with pendingSoundType, and reset to -1 with it on every cancel, denial or
     * completed request.
     */
    private int pendingTrackIndex = -1;          // 0-relative index of track to process

    /**
     * Background color of the music controls, set when the toolbar swatch is ready
     */
    private int toolbarColor;

    /**
     * Taken from the binder in playerConnection and dropped in onDestroy; most callers test it for
     * null because clicks and broadcasts can arrive before the connection does.
     */
    private AudioService audioService;           // reference to service
    /**
     * Assigned only by cacheConnection; while it is null the download and delete context actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;           // reference to service

    /**
     * Playlist behind the list. It is replaced by the playlist manager's result, or by the
     * service's own instance when both describe the same playlist, so that the list and the
     * service can work on one object.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // If GETTING_TRACK_INFO, then pendingItem and pendingTask are set; else they're null
    AudioItem pendingItem;
    /**
     * Cancelled when the progress dialog is cancelled or the activity is destroyed, so a late
     * result isn't shown.
     */
    TrackInfoTask pendingTask;

    /**
     * URI of the last item whose info lookup returned nothing, or the html reported by
     * TrackInfoDownloadListener. isDifferentFromLastBad compares against it so a live stream that
     * already failed isn't fetched again. It is volatile so a write from another thread is seen,
     * and it is kept across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Contents of the track info dialog. showTrackInfo and the nested callbacks fill them,
     * onPrepareDialog copies them into the view, and onSaveInstanceState stores them so the dialog
     * can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState while the dialog
     * shows and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog finds its child views by
     * id.
     */
    private View trackInfoView;

    /**
     * Stays -1 until onCreate looks up the accent color. The share text passes it to
     * AppInfo.getAppName for the app label.
     */
    int accentColor = -1;

    /**
     * True while the info dialog should be visible. OK and cancel clear it; when restored as true,
     * onCreate loads the playlist with a maximum cache age of 0.
     */
    boolean showingTrackInfo;

    private MetadataTask2 cacheHandle;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while refreshNeeded is set; startRefreshSpinner and
     * stopRefreshSpinner expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while refreshItem was still null, so onCreateOptionsMenu
     * can start the spinner once the menu exists; saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * A non-null receiver means it is registered; onStart creates and registers each, onStop
     * unregisters each and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a running pass over the playlist stops at its next
     * isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    private LocalBroadcastManager broadcastManager;

    private TextView timeCurrentView;
    private int tintColor = -536870913;
    private int accentTintColor = -536870913;

    /**
     * serviceBinding is set as soon as bindService is called, before any connection arrives, so a
     * second onStart doesn't bind twice; onStop unbinds if either flag is set and resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean cacheBound;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no-track string to decide whether the title is blanked after a stop.
     */
    private String statusText;

    /**
     * Gate both the context menu entries and the matching actions; with these starting values only
     * the share entry is offered besides track info.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Set on a fresh launch that didn't come from the notification; when both the playlist and the
     * service are ready, track 0 plays if the service is idle, and the flag is cleared after that
     * one attempt.
     */
    private boolean autoPlayPending;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up lazily; onStop sets it to null and the Stopped broadcast looks it up again.
     */
    private SeekBar seekBar;

    /**
     * Flipped by the blinker on each tick; starting at false means the first tick hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it from task
     * callbacks run on that thread, where dialogs and toasts can be used.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation when this activity was created
     */
    private int rotation = -1;

    /**
     * Binds to the audio service and registers the broadcast receivers
     */
    @Override
    protected void onStart() {
        // Runs on every start, including returns from the background, so the binding and receivers
        // undone in onStop are set up again here.
        super.onStart();

        // Read the preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the music service
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so that another start, or playTrack, before the connection
            // arrives doesn't bind a second time.
            serviceBinding = true;

            // The START action and a player type extra go to the service with the binding;
            // BIND_AUTO_CREATE creates the service when it isn't running.
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receiver for messages broadcast from the service
        if (audioReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent through it inside
            // this process are received; AudioServiceReceiver filters them further by playlist.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Set up receiver for messages broadcast from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Set up receiver for messages broadcast from the playlist manager service
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Brings the controls up to date when audioService survives from before an onStop; on the
        // first start it is still null and the call does nothing.
        syncWithService();
    }

        /**
         * Connection for AudioService. On connect it syncs the display, restarts the blinker for a
         * paused service, reconciles the playlist with the service's one and runs any pending
         * auto-play.
         */
        private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The service comes from the binder's serviceRef; the code below tests audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncWithService();

            // If service was already playing this playlist,
            // make time display blink if it's paused
            if (audioService != null)
            if (isPlayingThisPlaylist()) {
                // A service already paused on this playlist makes the time display blink, as a
                // Paused broadcast would have done.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // When the service holds a non-empty playlist that is the same playlist, this activity
            // adopts the service's instance and hands it to the adapter. When the service has no
            // playlist or an empty one it gets ours. A different non-empty playlist in the service
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(serviceList);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play only when the service is stopped, or paused on some other playlist, so
                // running playback and a pause on this playlist are never interrupted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index wins over the generic pending flag. Both are
                // cleared after this one attempt even when canAutoPlay was false, so a later
                // reconnect doesn't start playback.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service comes from the binder in the same way as the audio service;
            // cacheBound marks it usable.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, then this activity's own cache file is
            // loaded and merged by name.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio173225_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheHandle is dropped together with the connection.
            cacheHandle = null;
        }
    };

    /**
     * Optional index of the track to play once the service is connected.
     */
    private int autoPlayTrack = -1;                 // 0-based index of track to play, or - 1 = not set

    /**
     * Responds to broadcasts from the audio service by updating the player controls,
     * the track title and the time display.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Dispatches on the action: STATE_CHANGED updates buttons, blinker and time,
         * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR
         * shows its message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's playlist is this activity's
            // playlist, so playback started from another screen doesn't change these controls.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that isn't a
                // PlaybackState and NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControlButtons(true);
                        // Stopping the blinker could leave the time invisible mid-blink, so it is
                        // made visible again; the Playing and Stopped branches do the same.
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A new track starts at 0, so the seek bar and the time text are reset
                        // before position updates arrive.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // syncWithService reschedules the once-per-second progress updater, whose
                        // chain ends when playback pauses or stops.
                        syncWithService();
                        updateControlButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused shows the play button and makes the time blink until the next
                        // Playing, Preparing or Stopped state.
                        updateControlButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // onStop drops the seek bar reference, so it is looked up again before
                        // being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updateControlButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is blanked, unless it already shows the no-track
                        // text, which is kept.
                        if (statusText != null) {
                            if (! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        }
                        break;
                }
                // The list is redrawn after each state change so its rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0; without a seek bar only the time text follows
                // it.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty title becomes the no-track text. A non-empty title is blanked
                // while the service is stopped, unless the current title is null or already the
                // no-track text.
                String trackTitle = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && (! statusText.equals(getString(R.string.no_track))))
                        trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if (!"com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches none of the branches and is ignored; only ERROR gets here,
                // and its message replaces the title when present.
                String message = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts; it currently ignores them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Blinks the timeCurrent view while player is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible; the interval is up to
        // BlinkTimer.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Updates position of seek bar once per second while player is playing
     */
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar and time text to the service position, then reschedules itself 1000
        // ms later, but only while the service is playing; once paused or stopped the chain ends
        // until syncWithService starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    // Without a seek bar the same once-per-second chain runs on the time view.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text: the title, then any of album, artist and year in parentheses, then
     * the URI for remote items. With title "Song", album "Live", artist "Band" and a remote item,
     * the text is "Song (Live, Band)", then a space and the URI. Without a title, the URI alone or
     * an empty string is used and the details are skipped.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String mainPart = item.title;
            // A missing title is replaced by the URI for local and remote items alike, with no
            // details added.
            if (mainPart == null || mainPart.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0)
                    mainPart = item.uri;
                else
                    mainPart = "";
                result = mainPart;
            }
            else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    // haveComma means something is already inside the parentheses, so the next
                    // part needs a separator; with only a year "1999" the text becomes "Title
                    // (1999)".
                    boolean haveComma = false;
                    mainPart += " (";
                    if (haveAlbum) {
                        mainPart += album;
                        haveComma = true;
                    }
                    if (haveArtist) {
                        if (haveComma)
                            mainPart += ", ";
                        mainPart += artist;
                        haveComma = true;
                    }
                    if (haveYear) {
                        if (haveComma)
                            mainPart += ", ";
                        mainPart += year;
                    }
                    mainPart += ")";
                }
                // Only remote items get their URI appended, separated by a space from any text
                // before it.
                if (item.isRemote()) {
                    if (mainPart.length() > 0)
                        mainPart += " ";
                    mainPart += item.uri;
                }
                result = mainPart;
            }
        }
        // An empty description stays empty, so the caller falls back to the app name.
        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Second step of setting a track as a sound, after write-settings permission: it makes sure
     * storage write permission is granted, asking the user if needed, before calling setAsSound.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        // Check runtime permissions (if necessary)
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        // The type and index are stored first so the rationale dialog, onRequestPermissionsResult
        // and onActivityResult can finish the request later.
        int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale is due, an OK/Cancel explanation comes first; OK
            // requests the permission with the sound type as request code, and Cancel or dismissal
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Radio173225.this, permissions, pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(message, buttonClickListener, cancelListener);

            }
            else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                // The request code equals the sound type, 1 to 3, matching the cases in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, soundType);
            }
        }
        else {
            // Permission already granted: the stored type is mapped to a RingtoneManager type, for
            // example 2 to TYPE_NOTIFICATION; any other value sets nothing.
            switch (pendingSoundType) {
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after acting so a later permission answer can't reuse the request.
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxCacheAge) {
        // Asks the playlist manager service to load the saved JSON playlist, accepting a saved
        // copy no older than maxCacheAge milliseconds. The answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.action.LOAD", null, this, Radio173225_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173225_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Final step of an info lookup: fills the dialog fields from the item and the stream info,
     * closes the progress dialog and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The pending fields are cleared at once, so cancelling the progress dialog after this
        // finds no task to cancel.
        pendingTask = null;
        pendingItem = null;
        // Posted to the handler so the dialog calls run on the thread that created the activity,
        // whichever thread delivers the result.
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                @SuppressWarnings("deprecation") // for showDialog
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With null info or the shared empty() instance, only the item's title is
                    // shown and the stream section stays empty.
                    String shoutcast = "";
                    // With null info or the empty() instance, only the item's title is shown and
                    // the stream section stays empty.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty ("line.separator");
                        // With a song title, item title and song title are joined by a blank line,
                        // such as "Station", two separators, then "Song"; with an empty song title
                        // only the item title is used.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
                        // streamStatus 0 reads as offline and any other value as online; current
                        // and unique listeners, peak, maximum and bitrate follow, each on its own
                        // line.
                        shoutcast = getString(info.streamStatus == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
                        shoutcast += lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from an earlier dialog don't
                    // show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Recording the URI makes isDifferentFromLastBad false for it, so a later
                    // request for the same live stream shows the empty info at once instead of
                    // fetching again.
                    if (info == null || info == TrackInfo2.empty())
                        lastBadHtml = item.uri;
                }
            });
    }

    /**
     * Resets every dialog field to an empty string rather than null and the scroll to the top; the
     * nested callbacks call it before filling in new values.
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

    void refreshTrackInfoViews() {
        // The info dialog is built again from the fields when it is next shown.
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Removes the progress dialog so the next show creates it again.
     */
    void hideTrackInfoProgress() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back press or a touch outside, which press neither button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener buttonClickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, buttonClickListener);
        builder.setNegativeButton(android.R.string.cancel, buttonClickListener);
        builder.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the pause button while this playlist is playing and the play button otherwise.
     * @param isPlaying
     */
    private void updateControlButtons(boolean isPlaying) {
        // Even while the service plays, the pause button shows only when the service's playlist is
        // this one; when both buttons are found, exactly one is visible afterwards.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URL, so a live item without a URI is not fetched and shows empty info
     * instead.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null &&  ! url.equals(lastBadHtml);
    }


    /**
     * First step of setting a sound when canWriteSettings is false: after OK the system screen for
     * this package opens with request code 50, and onActivityResult continues with the stored type
     * and index if the permission was given.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen where the user can allow this app to modify system settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(message, buttonClickListener, cancelListener);
    }

    /**
     * Carries the current track and player state of the service's playlist over to
     * the new playlist and hands the new playlist to the service.
     */
    private void migratePlaylist(Playlist newPlaylist) {
        // Only acts when both the service and the new playlist exist; the service ends up with
        // newPlaylist unless the method returns early below.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service's playlist equals the current one, the index search is skipped;
                // otherwise it must at least be the same playlist as the new one, or the method
                // returns without handing anything to the service.
                if (! serviceList.isEqualTo(playlist)) {
                    if (! serviceList.isSamePlaylist(newPlaylist))
                        return;
                    // Previous playlist tracked a specific item, so let's see if we can get it
                    // and apply it to the new playlist
                    int specificTrack = serviceList.getCurrentIndex();
                    // If pending index points to service's current item, use that index
                    if (specificTrack == -1 || (! AudioItem.areSame(serviceList.getItem(specificTrack), audioService.getCurrentItem()))) {
                        // If there's a current service item, search for first occurrence of it in list
                        AudioItem specificItem = audioService.getCurrentItem();
                        if (specificItem != null) {
                            specificTrack = newPlaylist.indexOf(specificItem);
                            if (specificTrack == -1) {
                                // Item wasn't in list, so search by URI instead
                                specificTrack = newPlaylist.indexOfUri(specificItem.uri);
                            }
                        }
                        else
                            specificTrack = -1;
                    }

                    // An index that wasn't found (-1) or is out of range leaves the new playlist's
                    // current index as it was built.
                    if (newPlaylist.isValidIndex(specificTrack))
                        newPlaylist.setCurrentIndex(specificTrack);
                }
                // The player state is copied whenever the service has a playlist, including when
                // the two lists were equal.
                newPlaylist.playerState = audioService.getState();
            }

            // Make sure AudioService is using the correct playlist, otherwise messages may be confused.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's replies: LOADED and EXPANDED replace the playlist with the
     * manager's current one, NOT_LOADED starts an expansion, and an ERROR_EXPANDING status stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is compared against the old playlist before it is replaced below.
                // It is true when the service has no playlist at all and false without a service,
                // so the hand-over under updateService never sees a null service.
                boolean updateService = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                // Repeat is reset to OFF on a reload, while shuffle comes from getShuffleMode,
                // which still reads the old playlist because it is replaced only below.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace temp playlist with full one
                Playlist newPlaylist = Radio173225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If a playlist was in progress, migrate it into new one
                    migratePlaylist(playlist);

                    // setupList attaches the new list and may auto-play; savePlaylist then hands
                    // the same object back to the manager and asks it to write the JSON file.
                    setupList();
                    savePlaylist();
                    // updateService was computed against the old playlist, so a service that
                    // followed the old list now gets the new one.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncWithService();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinker != null)
                                    blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as LOADED except that nothing is saved here, because the expand request
                // already asked the manager to save after expanding, and the spinner stops even
                // when no playlist came back.
                boolean updateService = audioService == null ? false : audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace temp playlist with full one
                Playlist newPlaylist = Radio173225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // If a playlist was in progress, migrate it into new one
                    migratePlaylist(playlist);

                    setupList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String statusString = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name it doesn't know; of the known statuses only
                    // ERROR_EXPANDING changes anything.
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        case ERROR_LOADING:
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
     * Receives the ringtone service's success and error broadcasts; neither action changes
     * anything in this activity.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing another; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Tints the play, pause and stop buttons, the track title and the current time
     * @param themeColor -1 to take the color from the toolbar theme
     */
    private void applyToolbarColors(int themeColor) {
        // With -1 and no toolbar theme attribute, tintColor keeps its previous value. The accent
        // tint starts as tintColor and is replaced by the theme's accent whenever a toolbar theme
        // exists.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                tintColor = themeColor;
            }
        }
        else {
            tintColor = themeColor;
        }
        // The accent tint is computed here but the views below are colored with tintColor.
        accentTintColor = tintColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            accentTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        // Apply tint color to both play and pause buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps the icon's shape and paints it entirely in the tint color.
        if (play != null)
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        // Apply tint color to trackTitle text and time
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(tintColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(tintColor);

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the track at the given position as a ringtone, alarm or notification sound,
     * showing toasts when that isn't possible.
     *
     * @param position The 0-relative track index
     * @param sound One of RingtoneManager.TYPE_RINGTONE, TYPE_ALARM or TYPE_NOTIFICATION
     */
    private void setAsSound(int position, int sound) {

        // Need storage available in order to save the sound
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // External storage must be mounted first, since the sound file is saved there; the
            // toast names the sound type through soundTypeName.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(sound)), Toast.LENGTH_LONG).show();
        } else {
            // Get the AudioItem at the specified position
            AudioItem item = null;
            // The checks run in order and stop at the first failure, each with its own toast.
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else {
                // An invalid index leaves item null, which gives the same toast as a missing item.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                // Live streams can't become any kind of sound, and a ringtone also needs a device
                // with a phone radio; notification and alarm sounds skip that last check.
                if (item == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else if (item.type.isLiveStream())
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(sound)), Toast.LENGTH_LONG).show();
                else if (! isPhoneCapable() && sound == RingtoneManager.TYPE_RINGTONE)
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                else {
                    // The work runs in SetRingtoneService with the item, the playlist folder and
                    // the RingtoneManager type; its result is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", sound);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Sets the track title shown in the player controls
     * @param title Value to display
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view isn't found, so it can be saved and compared
        // with the no-track text.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Cached title view; playTrack and onStop set it to null so the next syncWithService reloads
     * the title from the service.
     */
    private TextView trackTitleView;

    /**
     * Looks the time view up lazily because onCreate may run before the controls stub is inflated
     * and receivers may call it early.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Starts playback of the track at a 0-based position through the service and refreshes the
     * display.
     */
    private void playTrack(int position) {
        // The playlist's current index is set first, so the service is handed a playlist already
        // pointing at the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Nothing plays when the adapter has no item at that position or the service isn't
        // connected yet; the index change above still stands.
        AudioItem item = adapter == null ? null : adapter.getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // The play request goes through startService with the track index extra.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
                startService(intent);
                // Set to null to force resync of the track title display
                trackTitleView = null;
                // When not bound, the same play intent is used to bind again; when bound, the
                // display is synced at once.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    syncWithService();
            }
        }
    }

    /**
     * Updates the track title, time display and play/pause buttons from the service
     */
    private void syncWithService() {
        // Only acts for this activity's playlist. While the service is active the title is
        // reloaded only if trackTitleView was cleared, the time shows the current position, and
        // the progress updater is removed before being posted so just one chain runs.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");
            // The buttons follow isPlaying whether or not the service is active.
            updateControlButtons(audioService.isPlaying());
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String soundTypeName(int sound) {
        int resId;
        switch (sound) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + sound);
        }
        return getString(resId);
    }


    /**
     * Returns "Radio" lower-cased with "_event" appended, that is "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase();
        eventName += "_event";
        return eventName;
    }


    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // onStart registers its receivers with this manager, so it has to exist before onStart
        // runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up toolbar title text
        setToolbarTitle(R.string.Radio173225_activity_title);

        // Track to play automatically, if one was passed in
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so recreation after rotation doesn't
            // start the track again.
            if (savedState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic auto-play of track 0 is armed only on a fresh launch that didn't come from the
        // notification.
        autoPlayPending = savedState == null && ! fromNotification;

        // Inflate the radio controls into the view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);         // prevent stub from getting id of inflated control (ID will be included in layout instead)
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control button uses this activity as its click listener; onClick dispatches by view
        // id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once; the share text passes it to AppInfo.getAppName.
        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        boolean doGetInfo = false;
        // State written by onSaveInstanceState is read back here; a saved pending item marks an
        // info lookup in progress, which forces a fresh playlist load below.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                doGetInfo = true;
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // The spinner and refresh flags are restored so onCreateOptionsMenu can rebuild the
            // refresh action as it was.
            refreshSpinning = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Check expandable playlists
        if (! Radio173225_PlaylistManager.isLoading(this)) {
            // When the manager isn't already loading, an expandable playlist is requested and
            // arrives by broadcast, while a fixed one is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173225_track_types, R.array.Radio173225_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Use the cached playlist for up to a day, unless track info is being shown or fetched
                long maxAge = 86400000;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; 0 accepts no saved copy, so the
                // list is rebuilt while track info is shown or fetched.
                if (showingTrackInfo || doGetInfo)
                    maxAge = 0;
                loadPlaylist(maxAge);
            }
            else {
                // Build a fixed playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path and modes are used by expandPlaylist, so both routes build
                // playlists with the same identity settings.
                expander.path = "Radio173225/radio_playlist_620622_614544_173225";
                // Files, titles, descriptions and types come from four resource arrays.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio173225_track_files, R.array.Radio173225_track_titles, R.array.Radio173225_track_descriptions, R.array.Radio173225_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                setupList();
            }
        }
        else {
            // While the manager is still loading, the playlist arrives later by broadcast; on a
            // fresh start the expandable flag is computed here, after recreation it was restored
            // above.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173225_track_types, R.array.Radio173225_track_files);
                refreshNeeded = playlistExpandable;
            }
            // If the playlist is still being expanded, show the refresh spinner again
            if (Radio173225_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation stays -1 when no default display is returned.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply colors from theme
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Refreshes an expandable playlist when returning to the activity.
     */
    @Override
    protected void onRestart() {
        // After a restart an expandable playlist is refreshed: EXPANDED status expands again,
        // SAVED reloads the saved file if it is under a day old, and other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio173225_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);       // lazy refresh
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Preferences file for the shuffle and repeat choices, shared by name; savePlaybackState and
     * setupList use the activity's own getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {

        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * shuffleMode starts null, so the fallback chain always runs: the current playlist's mode,
     * else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;


        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The mode goes to the local playlist and to the service's playlist object, which may be the
     * same object, and is stored as the enum name under PLAYLIST_MODE; commit writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The service is told through setRepeatMode rather than by editing its playlist; the mode is
     * stored as the enum name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen. When the user allowed writing, a
        // complete stored request continues to the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE blocks setting a
     * ringtone.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Saves the list position, player state and current track
     */
    private void savePlaybackState() {
        // The first fully visible row is stored as listIndex, with -1, when no row is fully
        // visible, stored as 0; setupList scrolls back to it.
        if (layoutManager != null) {
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1)
                currentPosition = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);			// MODE_PRIVATE = 0
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    // Player state and current track are written only when a playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setSoundWithPermission, and the index
        // comes from pendingTrackIndex. An empty grantResults array counts as denied, and the
        // pending fields are cleared afterwards either way.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with what the service plays; owner must be set before execute. It returns whether any entry
     * changed, and onPostExecute redraws the list when so and not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio173225 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (owner.playlist != null && owner.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean isServicePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is used in
                    // place of its current item for the matches test.
                    AudioItem serviceItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is tested on each item, so cancel(true) from onStop ends the
                    // loop early.
                    for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(serviceItem);
                            // If there is a cache item ...
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem info = owner.cacheService.getItem(uri);
                                // An offline flag survives only while storage is reported
                                // available and the cached file exists.
                                if (info.cached) {
                                    // A cached flag survives only while storage is reported
                                    // available and the file exists; otherwise it is dropped and
                                    // counted as a change.
                                    if (!(storageAvailable && owner.isCachedFileAvailable(info.fileName))) {
                                        owner.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet marked cached becomes cached when
                                    // its file is present, or falls back to NONE otherwise; either
                                    // way it counts as a change.
                                    if (storageAvailable && owner.isCachedFileAvailable(info.fileName)) {
                                        owner.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // If it was queued and downloading is allowed, download it now
                                CacheItem.CacheState state = info.state;
                                // Queued downloads start only while downloading is allowed, and
                                // never for live streams or for items that cannot be downloaded.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.cacheService.downloadFile(item.uri);
                                } else {
                                    // Outside the queued-download case, a PLAYING or STREAMING
                                    // mark is reset to STOPPED unless the item is the service's
                                    // current item in this playlist.
                                    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)) {
                                        if (! isServicePlaylist || ! isCurrentItem) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current item then gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused; being set after the reset above,
                            // this status is what stays for that item.
                            if (isServicePlaylist && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No service, so only check whether cached files are still there
                    for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.isDownloaded(uri)) {
                                CacheItem info = owner.cacheService.getItem(uri);
                                if (info.cached) {
                                    if (!(storageAvailable && owner.isCachedFileAvailable(info.fileName))) {
                                        owner.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFileAvailable(info.fileName)) {
                                        owner.cacheService.setCached(uri, true);
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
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

        @Override
        protected void onPostExecute(Object result) {
            // Refresh the list when something changed
            boolean changed = ((Boolean) result).booleanValue();
            // Nothing is redrawn when the task was cancelled or nothing changed.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * The cache service is needed to resolve the path; a null or empty file name counts as
     * missing.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected boolean isDetailActivity() {
         return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Handles the play, pause, stop, previous and next buttons and the
     * shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {

        // Dispatches by view id; ids not listed here are ignored.
        if (v != null) {

            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts it at the playlist's current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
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
                // If we're playing this playlist, create prev intent
                if (isPlayingThisPlaylist()) {
                    // Previous and next go through the service only while it holds this playlist;
                    // isPlayingThisPlaylist has already made sure audioService is not null.
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    // Otherwise, just move prev without starting playback
                    if (playlist != null) {
                        // Otherwise only the selection moves, without playback, and the list is
                        // redrawn to show it.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    // Otherwise, just move next without starting playback
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL turns it on, any other mode turns it off, each with
                // a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a
                // playlist it counts as OFF and moves to ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173225_activity_title);
    }

    /**
     * Colors the music controls background with the toolbar swatch and tints the controls.
     * @param swatchColor -1 to leave the controls background unchanged
     * @param textColor color used to tint the controls
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        MenuItem shareItem = null;
        // When sharing is shown the share action is pinned to the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item stays only when refreshNeeded is set, and a spinner requested before
        // the menu existed starts now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        boolean handled = true;

        // Cases that leave handled false fall through to the base class.
        switch (item.getItemId()) {
            // Repeat items need a playlist; without one they fall through to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Refresh saves the list position first, then expands again; the spinner stops on
            // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // This action only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
                String messageText = "";
                // While the service is active the share text uses its now-playing text, unless
                // that is the no-track text, plus the URI of a remote current item.
                if (audioService != null && audioService.isActive()) {
                    String trackTitleText = audioService.getNowPlayingText();
                    if (trackTitleText != null && trackTitleText.length() > 0 && !trackTitleText.equals(getString(R.string.no_track)))
                        messageText = getString(R.string.listening_to, trackTitleText);
                    AudioItem runningItem = audioService.getCurrentItem();
                    if (runningItem != null && runningItem.isRemote()) {
                        if (messageText.length() > 0)
                            messageText += " ";
                        messageText += runningItem.uri;
                    }
                }
                else {
                    // Otherwise the playlist's current item is described, provided the playlist
                    // has a current index.
                    if (playlist != null) {
                        int position = playlist.getCurrentIndex();
                        if (position != -1) {
                            messageText = describeItem(playlist.getCurrentItem());
                        }
                    }
                }
                // With nothing found, the app name is shared instead.
                if (messageText.length() == 0)
                    messageText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }



    // The dialog contents are set here because the track info arrives after the dialog was created
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog, so the contents and the lookup are redone each
        // time even for a cached dialog.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled in only while the dialog should show and its view exists. Each section's
                // heading, line and text are shown or hidden together, depending on whether its
                // field is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView header = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (header != null) {
                        // An empty or null title shows the no-title text instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        header.setText(title);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null)
                            headingView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else {
                        if (headingView != null)
                            headingView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (valueView != null)
                            valueView.setVisibility(View.GONE);
                    }
                }
                break;
            // Showing the progress dialog starts the lookup for pendingItem; its result arrives
            // through showTrackInfo.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {

                    // Live streams use StreamInfoTask2, unless the URI is the last one that
                    // failed, in which case empty info is shown at once.
                    if (pendingItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(pendingItem.uri)) {
                            // Live stream: fetch the stream metadata
                            final AudioItem item = pendingItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            pendingItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(pendingItem, TrackInfo2.empty());
                        }
                    }

                    else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }
                        };

                        // Asset items are opened from the app's assets, under the playlist folder
                        // when one is set; folder "songs" and uri "a.mp3" give "songs/a.mp3".
                        if (item.isAsset()) {                 // asset file
                            final MetadataTask task = new MetadataTask(listener);
                            pendingTask = task;
                            try {
                                String uri = item.uri;
                                String path = uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    path = folder + "/" + uri;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast(getString(R.string.error_getting_track_info));
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                            }
                        }
                        else {                      // streaming
                            // Other items use StreamInfoTask on their URI.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                if (handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });

                break;
        }           // end switch
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView for onPrepareDialog; refreshTrackInfoViews
                // removes the dialog so the next showDialog inflates it again.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel clear the flag, so the dialog isn't reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling interrupts the running lookup and removes the dialog so the next show
                // creates a new one; with no task pending the dialog just closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

        }       // end switch
        return super.onCreateDialog(id);
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        // Group ids encode the action and item ids carry the track index; onContextItemSelected
        // reads both back.
        if (playlist != null)
        if (playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; a null item gets the generic
                // header.
                menu.add(6, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a phone-capable device, as setAsSound does.
            if (ringtoneAllowed && isPhoneCapable())
                menu.add(1, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
            menu.add(2, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles the context menu actions for a track.
     *
     * @param item
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 is not a track index, so the base class handles it.
        if (index == -1)
            return super.onContextItemSelected(item);

        // The group id picks the action; the entries handled but not applicable break out and
        // still return true.
        switch (item.getGroupId()) {
            // For the three sound actions, write-settings permission is asked for first when
            // missing, then storage permission inside setSoundWithPermission.
            case 1:         // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                    return true;
                }
                break;

            case 2:         // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                    return true;
                }
                break;

            case 3:         // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                    return true;
                }
                break;

            // Sharing describes the chosen track, falling back to the app name when the
            // description is empty.
            case 4:         // share
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem record = playlist.getItem(index);
                        if (record != null) {
                            String messageText = describeItem(record);
                            if (messageText.length() == 0) {
                                messageText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (sendIntent != null)
                        startActivity(sendIntent);
                    return true;
                }
                break;
            // Track info stores the item and shows the progress dialog; onPrepareDialog starts the
            // lookup. It returns true even when nothing is shown.
            case 6:         // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Only downloadable items that aren't live streams are fetched; with a bound cache
            // service the call is direct, otherwise a DOWNLOAD intent with AUTOPLAY false is
            // started.
            case 12: {      // make available offline
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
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
                }
            }
                break;
            // Cancelling needs a bound cache service; without one the action does nothing.
            case 13: {      // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
            }
            break;
            // With a bound cache service the file is deleted directly, otherwise through a DELETE
            // intent.
            case 19: {      // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
            }
            break;

            // Download and play: a PendingIntent that plays this track, carrying the playlist id,
            // the manager prefix, an optional title and a PendingIntent that reloads the saved
            // playlist, is passed to the cache service as the auto-play intent.
            case 11: {      // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // distinct, so one doesn't replace the other.
                            int requestCode = IdGenerator.next();
                            Playlist pendingPlaylist = playlist;
                            String itemTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                            if (pendingPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", pendingPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173225_PlaylistManager.getPackagePrefix());

                            if (itemTitle != null && ! itemTitle.isEmpty())
                                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", itemTitle);

                            // The reload intent lets the saved playlist be loaded again for the
                            // play request.
                            Intent loadPlaylistIntent = Radio173225_PlaylistManager.createLoadIntent(this, "Radio173225_playlist.json");
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            else {
                                // Start download and set pending auto-play info
                                Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }

                            return true;
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
            break;

            case 14:
            // Both ids play the track, as a tap on the row would.
            case 15: {      // play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Stop is sent only when the index is the current track of the service's playlist,
            // which must be this one.
            case 17: {      // stop
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean samePosition = false;
                    if (samePlaylist)
                        samePosition = playlist.isCurrentIndex(index);
                    if (samePlaylist && samePosition) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;

            // Pause follows the same rule as stop.
            case 16: {      // pause
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean samePosition = false;
                    if (samePlaylist)
                        samePosition = playlist.isCurrentIndex(index);
                    if (samePlaylist && samePosition) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
            }
            break;

                    // Stop and rewind resets the service position for the current track of this
                    // playlist. Saved progress is cleared in the cache for any track while the
                    // cache service is bound, and the list is redrawn when anything changed.
                    case 18: {      // stop and rewind

                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean samePosition = false;
                    if (samePlaylist)
                        samePosition = playlist.isCurrentIndex(index);
                    boolean changed = false;
                    if (samePlaylist && samePosition) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Called to cause playlist to be expanded again.
     */
    private void expandPlaylist() {
        // Asks the playlist manager service to build the full playlist from the resource arrays;
        // the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173225_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173225/radio_playlist_620622_614544_173225";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // A playlist built from the path and modes becomes the manager's current playlist before
        // the request is started.
        Radio173225_PlaylistManager.setCurrentPlaylist(expander.build());

        // Resource arrays needed to create playlist
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173225_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173225_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173225_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173225_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173225_playlist.json");
        // The manager is asked to save after expanding, so PLAYLIST_EXPANDED doesn't save again.
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Called whenever the playlist is replaced; without a RecyclerView it does nothing.
     */
    private void setupList() {

        if (recyclerView == null)
            return;
        else if (recyclerView.getAdapter() == null) {
            // The adapter is created the first time; later calls only swap its playlist.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173225));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);			// MODE_PRIVATE = 0
        // Scrolls to the row stored by savePlaybackState, or row 0 when none was stored.
        if (prefs != null) {
            int currentPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(currentPosition);
        }

        // If auto-play was requested, start playback
        if (playlist != null && audioService != null) {
            // Same rule as in the service connection: play only when the service is stopped or
            // paused on another playlist. Whichever of the two runs when both playlist and service
            // exist does the auto-play, and both markers are cleared after the attempt.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                    playTrack(0);
            }
            else
                return;
            // Reached after either auto-play branch, so the generic request is dropped even when
            // only the explicit index was tried.
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to the JSON file.
     */
    private void savePlaylist() {
        // Save to file after the new one has been set
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.action.SAVE", null, this, Radio173225_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173225_playlist.json");
        // The playlist is set as the manager's current one before the SAVE request is started.
        Radio173225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A pending item is saved so onCreate knows a lookup was in progress.
        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is captured only while the dialog shows; otherwise the last stored value is
        // kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * True when the service's playlist is the same playlist as this one, whether or not audio is
     * currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean retainingInstance;


    /**
     * Expanding the refresh item's action view shows the spinner; without the item yet,
     * refreshSpinning keeps the request for onCreateOptionsMenu and the saved state.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * The request flag is cleared even when there is no menu item to collapse.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its result isn't shown on a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // audioService is dropped here rather than in onStop, so a restarted activity can use it
        // until the connection returns.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Save an expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Radio173225_PlaylistManager.isBusy(this))
            savePlaylist();

        // Cancelled so the running pass stops at its next isCancelled check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the music service
        if (serviceBound || serviceBinding) {
             // Unbinding when either flag is set also covers a bind still in progress; both flags
             // are reset so onStart binds again.
             unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening for messages from the music, ringtone and playlist manager services
        if (audioReceiver != null) {
            // Unregistered in onStop to match registration in onStart, so broadcasts don't reach a
            // stopped activity.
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

        // The blinker and the updater chains on both views they may be posted to are stopped.
        if (blinker != null)
            blinker.stop();
        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);

        // Free resources that must be regenerated every time we're started
        trackTitleView = null;
        // The spinner request is dropped with the views.
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Listener for StreamInfoTask2 holding the activity and the item. Errors of type -3 or -1
     * record the returned html in lastBadHtml, other error types are ignored, and info results go
     * to showTrackInfo.
     */
    static final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
        private final Radio173225 radio;
        private final AudioItem item;

        TrackInfoDownloadListener(final Radio173225 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onError(String html, int errorType) {
            switch (errorType) {
                case -3:
                case -1:
                    radio.lastBadHtml = html;
                    break;
                default:
                    break;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            radio.showTrackInfo(item, info);
        }
    }

    /**
     * Fills the dialog from a TrackInfo, leaving artist, album and year blank when info is null,
     * and clears the stream section. It calls dialog methods directly, so it has to be delivered
     * on the UI thread.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        private final Radio173225 radio;
        private final AudioItem item;

        TrackInfoCallback(final Radio173225 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The fields are cleared before the new values are set, so nothing from an earlier
            // dialog remains.
            radio.clearTrackInfo();
            radio.trackInfoTitle = item.title;
            // A null info still opens the dialog with the item's title and description.
            if(info != null) {
                radio.trackInfoArtist = info.artist;
                radio.trackInfoAlbum = info.album;
                radio.trackInfoYear = info.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.hideTrackInfoProgress();
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Opens the info dialog with only the item's title and description, for when no track details
     * could be read.
     */
    static final class TrackInfoFallback implements Runnable {
        private final Radio173225 radio;
        private final AudioItem item;

        TrackInfoFallback(final Radio173225 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Both dialogs are removed before showing, so the info dialog is inflated and filled
            // again from the fields just set.
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            radio.clearTrackInfo();
            radio.hideTrackInfoProgress();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog and reports with a long toast that track info could not be
     * fetched.
     */
    static final class TrackInfoErrorToast implements Runnable {
        private final Radio173225 radio;

        TrackInfoErrorToast(final Radio173225 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
