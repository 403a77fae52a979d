/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * drives a bound AudioService mostly by sending it start-service intents. The playlist is built
 * from resource arrays, or loaded and expanded by a playlist manager service whose results come
 * back as local broadcasts to PlaylistManagerReceiver; that receiver swaps in the new playlist,
 * syncs it with the service and redraws the list. Service state broadcasts go to
 * AudioServiceReceiver, which updates the buttons, the time text and the pause blink. onStart
 * binds the service and registers the receivers, and onStop unbinds, unregisters and saves the
 * playlist. Track info runs through managed dialogs: dialog 3 starts a lookup task in
 * onPrepareDialog, and its callbacks fill the trackInfo fields and show dialog 2.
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
 * Radio activity: playlist in a recycler view with playback controls bound to the audio service.
 */
public class Radio173206 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" tag.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    // Colors and theming
    int accentColor = -1;
    /**
     * Background colour for the control bar, taken from the toolbar swatch in onToolbarSwatchReady
     * when that swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and the title and time text. applyThemeColors
     * replaces it, and keeps this initial value only when it gets -1 and no toolbar theme
     * resolves.
     */
    private int themeColor = 0xDFFFFFFF;
    /**
     * Starts as a copy of themeColor in applyThemeColors, then becomes the toolbar theme's accent
     * colour, with themeColor as the fallback, when that theme resolves.
     */
    private int themeColorDark = 0xDFFFFFFF;

    // Broadcast
    private LocalBroadcastManager broadcastManager;
    /**
     * A null receiver field means not registered. onStart registers a receiver only when its field
     * is null, and onStop unregisters it and clears the field, so repeated start and stop cycles
     * never register twice. The same holds for the two receiver fields below.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Audio service
    private AudioService audioService;
    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared only in onStop. A bind that is still pending
     * therefore blocks a second bind, and it is still unbound on stop.
     */
    private boolean serviceBinding = false;
    /**
     * Filled through cacheConnection. While it is null, the download, delete and download-and-play
     * actions start AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop, so a sync started while the activity is visible does not
     * outlive it.
     */
    private PlaylistCacheSyncTask cacheTask;

    // Permissions
    private int pendingPermissionType = -1;
    /**
     * Both are -1 when no sound request is pending. They carry the sound type (1 ringtone, 2
     * notification, 3 alarm) and the playlist index across the permission dialog, the system
     * write-settings screen and the permission callback. The type also serves as the
     * requestPermissions request code.
     */
    private int pendingPermissionTrack = -1;

    // Other state
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates both adding its context-menu entry and acting on that entry in
     * onContextItemSelected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Holds the visibility the blinker applies on its next tick. It flips after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Track to start on a fresh launch, read from the "AutoPlayTrack" extra; -1 means none. The
     * first of onServiceConnected and refreshPlaylistView to run with both a playlist and a
     * service consumes it.
     */
    private int autoPlayIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    // Playlist and recycler view
    private boolean playlistExpandable;
    /**
     * True only on a first creation that did not come from a notification. It starts track 0 once
     * the playlist and the service are both available, and is then cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * Set when the framework asks for a retained non-configuration instance, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. It is replaced by the service's own object when both describe
     * the same playlist, and by the manager's result after a load or an expand.
     */
    private Playlist playlist;
    /**
     * Found in onCreateOptionsMenu only when refreshNeeded is set, so it stays null for a playlist
     * that is not expandable or before the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu honours
     * it, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * True for an expandable playlist. It keeps the refresh item in the options menu.
     */
    private boolean refreshNeeded;
    /**
     * Last text written to the track title. It is saved in the instance state, and the Stopped and
     * now-playing handlers compare it with the "no track" string.
     */
    private String statusText;
    /**
     * Chooses between pinning the share action to the toolbar and removing it from the options
     * menu.
     */
    private boolean shareMenuShown = true;

    // Track info
    private View trackInfoView;
    /**
     * True while dialog 2 should be on screen. The OK button and cancel clear it; onPrepareDialog
     * skips filling while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical offset of the description scroll view. It is restored after layout in
     * onPrepareDialog and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Strings shown by dialog 2, restored from the bundle on recreation. Any field that is null or
     * empty hides its heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", so a recreated activity
     * knows a lookup was under way and loads the playlist with max age 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup. Cancelling the progress dialog or destroying the activity cancels it with
     * interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written by TrackSelectCallback.onError and read on the UI thread; volatile makes that write
     * visible across threads. Only the most recent failing URI is kept.
     */
    volatile String lastBadHtml;

    // Control UI
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Found only in the Stopped branch of AudioServiceReceiver and set back to null in onStop.
     * progressUpdater and the position broadcast use it only when present.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Tools
    private Toast toast = null;
    /**
     * An Activity's fields are initialised on the main thread, so this Handler posts to the main
     * looper; showTrackInfo uses it to move callback work onto the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Connection to the audio service
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries the service through serviceRef.get(), which can return null, so
            // the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Returns at once unless the service already holds a playlist that is the same as
            // ours.
            refreshPlaybackUi();

            // A paused service blinks the time view, as its state broadcast would have it.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's copy of the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The playlist hand-overs in this class follow setPlaylist by setting
                        // playerType to 3; setAutoStart(false) is also added on these two bind
                        // paths and in playTrack.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // The service has no playlist, or an empty one, so it takes ours.
                    // setAutoStart(false) hands it over without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // Worked case: when the service held a different non-empty playlist, it keeps it
                // and this is true. After the else branch, or after adopting the service's copy,
                // the service holds the same playlist and this is false.
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play must not take over a service that is playing, or one paused on this
                // same playlist; only a stopped service, or one paused on another playlist, is
                // restarted.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && differentPlaylist);
                // An explicit launch index wins over starting at track 0. Both flags are cleared
                // here so refreshPlaylistView does not start playback a second time.
                if (autoPlayIndex >= 0) {
                    if (canAutoPlay) playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                    return;
                }

                if (autoPlayOnStart) {
                    if (canAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so later null checks on
            // it still pass.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the player connection: the service object comes from the
            // binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switches the cache service to the shared file first, then merges this activity's own
            // cache file into it, in that order.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173206_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
        }
    };

    // Toggles the current time view while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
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

    // Updates seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Checks the service first, because onStop and onDestroy can leave this runnable
            // posted after the service is gone.
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, so the time text shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reschedules itself every 1000 ms only while the service reports playing, so the
                // chain ends when playback pauses or stops. It is posted on the seek bar when that
                // view exists and on the time view otherwise.
                if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000L);
        }
    };

    /**
     * Play the track clicked in the list
     * @param position Position of clicked item in playlist
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu listener to create the context menu for a song
     * @param menu     Menu for the context menu
     * @param position Position of selected item in playlist
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the playlist position and its group id picks the action: 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share, 6 track info.
        // onContextItemSelected reads both back.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the playlist returns an item for this position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs phone capability. The setAsRingtone check repeats this in
        // case telephony changes before the choice is made.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Activity title used for analytics.
     * @return String Title of this activity
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173206_activity_title);
    }

    /**
     * Activity type used for analytics.
     * @return String Activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Whether to handle custom window color
     * @return boolean false, custom window color is not handled
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Get array of parent class names
     * @return String[] Array of parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array, not from the manifest.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Find whether current activity is a detail activity
     * @return boolean true if current activity is detail activity, false if list activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Check if parent class is available
     * @return boolean true if parent activity is reachable, false if not
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared static helper about the "material" tag for this activity.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Whether to use custom toolbar
     * @return boolean true to use custom toolbar with activity, false otherwise
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist unless it is older than age
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * onCreate passes 0 while a track-info lookup is pending and one day otherwise.
     */
    private void loadPlaylist(long age) {
        Intent intent;

        intent = new Intent("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.action.LOAD", null,
                this, Radio173206_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173206_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", age);

        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the task state at once, on the caller's thread, so a cancel of dialog 3 in the
        // meantime finds no task to cancel; the view work is posted to the main thread.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                String newText = "";
                // The comparison with TrackInfo2.empty() is by reference, so only that exact
                // object counts as "no info" and takes the title-only branch.
                if (info != null && info != TrackInfo2.empty()) {
                    String lineEnd = System.getProperty("line.separator");

                    // Example: item title "Radio X" and song title "Song" give "Radio X", a blank
                    // line, then "Song". An empty song title leaves just "Radio X".
                    trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + info.getSongTitle() : item.title;

                    // Five lines follow: online or offline from streamStatus, current and unique
                    // listeners, peak listeners, maximum listeners, then bitrate.
                    newText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnd
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd
                            + getString(R.string.metadata_bitrate, info.bitrate);
                } else trackInfoTitle = item.title;

                // Artist, album and year are cleared so a previous file lookup's values do not
                // appear for a stream.
                trackInfoShoutcast = newText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // showDialog(2) reuses the existing dialog when there is one; onPrepareDialog
                // refills it from the fields set above.
                showDialog(2);

                isNewTrackInfoHtml(item.uri);
            }
        });
    }

    /**
     * Forgets the finished lookup: no task runs and no item waits for its info.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The track info views show the new info from the top.
     */
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Dialog 2 is built afresh for the new info.
     */
    void prepareTrackInfoDialog() {
        // Removing the managed dialog makes the next showDialog(2) call onCreateDialog again,
        // which inflates a fresh trackInfoView.
        removeDialog(2);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be
     * different objects, then stores it under PLAYLIST_MODE with a synchronous commit. The toast
     * is shown only for a non-empty message, so menu choices pass null and show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Same pattern as setShuffleMode. The service gets the mode through its own setter, and it is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Show or hide play and pause buttons
     * @param playing true to show pause button when playing the current playlist
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when the service is playing this activity's playlist; in
        // any other case play is shown, even when another playlist is playing.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                // Returns early so the pause button is not hidden again right after being shown.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply text and icon colors for the playback controls
     * @param color Color to use, or -1 to take it from the toolbar theme
     */
    private void applyThemeColors(int color) {
        // -1 is the sentinel for "take the colour from the toolbar theme". With -1 and no toolbar
        // theme, themeColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = color;
        }

        themeColorDark = themeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(themeColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(themeColor);

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Start the service that sets a track as ringtone, notification sound, or alarm sound
     * @param position Position of track in playlist
     * @param type     RingtoneManager sound type
     */
    private void setAsRingtone(int position, int type) {
        // Checks run in order: storage mounted, playlist present, item present, not a live stream,
        // and telephony for ringtones only. Each failure shows a long toast and returns before any
        // service is started.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        } else {
            item = null;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds skip this check, so they can still be set on devices
        // without phone capability.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService. Its
        // outcome arrives as a RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily because the control views come from a ViewStub inflated in onCreate.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Start playing the given track of the playlist in the audio service
     * @param index Position of track in playlist
     */
    private void playTrack(int index) {
        // The index is set on the activity's playlist before that playlist is handed to the
        // service, so the service starts at it. When the adapter has no item there or no service
        // is bound, only the index changes.
        if (playlist != null) playlist.setCurrentIndex(index);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the view reference makes the refreshPlaybackUi call below, or the one in
            // onServiceConnected, rewrite the now-playing title.
            trackTitleView = null;

            // Not bound yet: bind with the same play intent and let onServiceConnected refresh the
            // UI. serviceBinding stops onStart from binding a second time.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
        // Callers pass only the three RingtoneManager types; any other value throws
        // IllegalArgumentException, and the caller's toast is never shown.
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

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio173206_PlaylistManager.class);

        // The expander builds a playlist shell with this path, the current shuffle mode, repeat
        // off and this class as owner. It is stored in the manager's static slot before EXPAND is
        // sent, and the manager fills it from the resource arrays named by the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173206/radio_playlist_620622_614544_173206";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffle();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio173206_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173206_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173206_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173206_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173206_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173206_playlist.json");
        // The manager saves the expanded list itself, so the PLAYLIST_EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshProgress();
    }

    /**
     * Save list position, playback state and current track
     */
    private void savePlaylistState() {
        // Nothing is saved before the layout manager exists in onCreate.
        if (layoutManager == null) return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION is -1 when no row is completely visible; it is stored as 0 so the restore in
        // refreshPlaylistView scrolls to the top.
        if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

        // These keys go to this activity's private preferences, not to the shared file that
        // getPrefs returns.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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

    private boolean canWriteSettings() {
        // Before API 23 (M), writing system settings needs no runtime grant, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else return true;
    }

    /**
     * Find whether device has phone calling capability, for support of Ringtone sound setting
     * @return true if phone calling capability is enabled, false otherwise
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports no
        // phone capability.
        return telephonyManager == null || !(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showRefreshProgress() {
        // Expanding the refresh item's action view starts the progress display. With no item yet,
        // the request waits in refreshSpinning for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Start progress once the refresh action is available
            refreshSpinning = true;
        }
    }

    private void hideRefreshProgress() {
        // Also clears a request still waiting for the menu, so a later onCreateOptionsMenu does
        // not start the spinner.
        if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Check whether the given URI differs from the last one with bad track info HTML
     * @param uri The URI string of the stream
     * @return true if the URI is not the last bad one, false otherwise
     */
    private boolean isNewTrackInfoHtml(final String uri) {
        // Null URIs return false. Only the single most recent failing URI is remembered, so the
        // check passes again once another URI fails.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Check if audioService is bound and playing the current playlist
     * @return boolean true if playing the current playlist, false otherwise
     */
    private boolean isPlayingCurrentPlaylist() {
        // isSamePlaylist decides identity; the two objects may differ, as onServiceConnected shows
        // when it adopts the service's copy.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Update track title, current time and buttons from the audio service
     */
    private void refreshPlaybackUi() {
        // Shows nothing while the service plays another playlist, so this activity's controls do
        // not mirror it.
        if (audioService == null || !isPlayingCurrentPlaylist()) return;

        if (audioService.isActive()) {
            // The title is written only when the view reference is null, which happens after
            // playTrack, after onStop and before the first lookup.
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();
            setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing pending callbacks first keeps at most one updater chain running on this
                // view when this method runs repeatedly.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and swaps the playlist in on later calls. The saved list position is then restored
     * from this activity's preferences.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio173206));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restore saved list position
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto play waits until both the playlist and the service exist. If the service binds
        // later, onServiceConnected repeats the same decision.
        if (playlist == null || audioService == null) return;

        boolean differentPlaylist;
        // Auto play fires only when the service reports stopped, or when it is paused on a
        // different playlist. A service paused on this playlist keeps its track.
        if (autoPlayIndex >= 0) {
            differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                playTrack(autoPlayIndex);
            }

            // The explicit index is consumed whether or not playback started, and the fall-through
            // below also clears autoPlayOnStart.
            autoPlayIndex = -1;
        } else if (autoPlayOnStart) {
            differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                playTrack(0);
            }
        } else return;

        autoPlayOnStart = false;
    }

    /**
     * The manager saves the object in its static loaded-playlist slot, so that slot is set before
     * the SAVE intent starts it. Completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.action.SAVE", null,
                this, Radio173206_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173206_playlist.json");

        Radio173206_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keep track position and playback state in step with the playlist held by the audio service
     * @param newPlaylist Playlist just loaded or expanded
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Carries the service's current track over to a newly loaded or expanded playlist that has
        // the same identity but different contents. Without it, playback would seem to jump to
        // another row after a refresh.
        if (audioService == null || newPlaylist == null) return;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();
            if (!servicePlaylist.isEqualTo(playlist)) {
                // A new playlist with a different identity from the service's leaves the service's
                // position alone; its state and list are still replaced below.
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                int previousTrackIndex = servicePlaylist.getCurrentIndex();

                // The service playlist's own index is trusted only if its item there still matches
                // the service's current item. Otherwise the current item is searched in the new
                // list, first as an item and then by URI. Example: current item "B" at old index 4
                // and at new index 2 gives index 2.
                if (previousTrackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(previousTrackIndex), audioService.getCurrentItem())) {
                    AudioItem currentAudioItem = audioService.getCurrentItem();
                    if (currentAudioItem != null) {
                        previousTrackIndex = newPlaylist.indexOf(currentAudioItem);

                        if (previousTrackIndex == -1) {
                            previousTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                        }
                    } else {
                        previousTrackIndex = -1;
                    }
                }

                // A track that cannot be found (-1) leaves the new playlist's index as it was.
                if (newPlaylist.isValidIndex(previousTrackIndex)) {
                    newPlaylist.setCurrentIndex(previousTrackIndex);
                }
            }

            // Copying the player state lets the new object report the same playing, paused or
            // stopped state as the service.
            newPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Preferences shared by audio activities
     * @return SharedPreferences for audio activities
     */
    private SharedPreferences getPrefs() {
        // Mode preferences live in a file named after AudioActivity, apart from the
        // activity-private file that savePlaylistState uses.
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Message shared when Share is chosen for a track.
     * @return String to be shared as plain text, or "" when there is nothing to describe
     */
    private String buildShareText(AudioItem item) {
        // Format: title (artist, album, year) uri, leaving out missing parts and their separators.
        // Without a title, only the uri is used. For example, title "Song", artist "A", year
        // "1999" and uri "s.mp3" give "Song (A, 1999) s.mp3". The result is wrapped in the
        // listening_to string; an empty one stays empty, so callers can use their own fallback.
        String shareText = "";
        if (item != null) {
            String item_title = item.title;
            if (item_title != null && item_title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example without an artist: album "Best" and year "2001" give "Song (Best,
                // 2001)"; a year alone gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    item_title += " (";

                    if (hasArtist) {
                        item_title += artist;

                        if (hasAlbum) {
                            item_title += ", " + album;
                        }

                        if (hasYear) {
                            item_title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        item_title += album;
                        if (hasYear) item_title += ", " + year;
                    } else if (hasYear) {
                        item_title += year;
                    }

                    item_title += ")";
                }

                // Only remote items add their URI, so a local asset shares just its formatted
                // title.
                if (item.isRemote()) {
                    if (item_title.length() > 0) item_title += " ";
                    item_title += item.uri;
                }

                shareText = item_title;
            } else {
                String uriStr = item.uri;
                if (uriStr != null && uriStr.length() > 0) {
                    shareText = item.uri;
                }
            }
        }

        // Empty input, a null item, or an item with neither title nor URI returns "", so callers
        // can fall back to the app-name text.
        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Set track as ringtone, notification sound, or alarm sound, if device permissions have already
     * been granted by user.
     * @param trackIndex Index of track in playlist to set new sound
     * @param type Type of sound: 1 ringtone, 2 notification sound, 3 alarm sound
     */
    private void setSoundWithPermission(int type, int trackIndex) {
        // Pending values are stored first, because the dialog listeners and
        // onRequestPermissionsResult read them after this method returns.
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        // The storage permission is checked here; the write-settings permission was already
        // handled by the caller or by onActivityResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type is reused as the request code, so
                                // onRequestPermissionsResult routes cases 1 to 3 to the matching
                                // sound type.
                                ActivityCompat.requestPermissions(Radio173206.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset state
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                // Reset state
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset state
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // Without a rationale to show, the system prompt is requested at once, with the
                // same type-as-request-code rule.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Types other than 1, 2 and 3 match no case; nothing is set, yet the pending state
                // is still cleared below.
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset state
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Show permission alert dialog
     *
     * @param message  Message to show to user in dialog
     * @param listener On click listener for the dialog buttons
     * @param cancel   Listener called when the dialog is cancelled
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancel) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers dismissal by back or touch outside.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancel)
                .create().show();
    }

    /**
     * Stores the pending request and offers the system write-settings screen for this app's
     * package, opened with request code 50. onActivityResult resumes the request from there.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Reset state
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;

                            default:
                                // Reset state
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset state
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * statusText is stored even when the view cannot be found, so the text survives recreation and
     * is reapplied in onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) trackTitleView.setText(text);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 &&
                        pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // Reset state
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for buttons on screen
     * @param v View clicked
     */
    @Override
    public void onClick(View v) {
        // Buttons are wired in onCreate; the prev, next and indicator ids are handled here too.
        if (v == null) return;

        switch(v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands the activity's playlist to the service and resumes at its current
                    // index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());

                    playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.prev:
                // When the service plays this playlist it moves tracks itself. Otherwise only the
                // activity's selection moves, and the list is redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(previousIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    // MANUAL advance mode is used for the user's step forward while nothing of
                    // this playlist is playing.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
                if (getPlaylistShuffle() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF. Without a playlist the mode counts
                // as OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeat) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
                break;
        }
    }

    /**
     * Handle user's choices from context menu
     * @param item Item selected by user
     * @return boolean true if item handled, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set when the menu was built; -1 goes to the
        // superclass. The group id then picks the action, including download groups 11 to 19 that
        // onCreateItemContextMenu does not add.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        Intent shareIntent = null;

        switch(item.getGroupId()) {
            case 1:
                // When the flag is off, the entry falls to the break and the final return true
                // consumes it without doing anything.
                if (ringtoneAllowed) {
                    // Without write-settings rights, the system settings screen comes first;
                    // otherwise the flow goes on to the storage-permission check.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem chosenItem = playlist.getItem(position);
                        if (chosenItem != null) {
                            String text = buildShareText(chosenItem);
                            // A track that yields no share text is replaced by a "listening to"
                            // line naming the app.
                            if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                            // Send to activity chooser
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else { // item not found
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else { // playlist not found
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // If able to share, launch activity chooser
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(position);

                    if (infoItem != null) {

                        pendingTrackItem = infoItem;
                        // Showing dialog 3 triggers onPrepareDialog(3), which starts the lookup
                        // for pendingTrackItem.
                        showDialog(3); // Track Info progress dialog
                    }
                }
                break;

            case 11: // Download and play
                if (playlist == null) break;

                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                // PendingIntents that differ only in extras are treated as the same, so each one
                // gets its own request code to keep them apart.
                int playRequestCode = IdGenerator.next();

                // Prepare pending intent to play track after completed
                String trackTitle = audioItem.title;

                // The service runs this intent once the download completes. The playlist id, the
                // manager's action prefix and a load intent let it play the track even if its
                // playlist must first be reloaded.
                Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null,
                        this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", playlist.id);
                }

                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio173206_PlaylistManager.getActionPrefix());

                if (trackTitle != null && !trackTitle.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", trackTitle);
                }

                // Provide intent to load playlist if necessary
                Intent loadIntent =
                        Radio173206_PlaylistManager.createLoadIntent(this, "Radio173206_playlist.json");

                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                        IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                PendingIntent playPendingIntent = PendingIntent.getService(this,
                        playRequestCode, playIntent, 0);

                if (playPendingIntent != null) {
                    // A bound cache service is called directly; otherwise AudioCacheService is
                    // started with a DOWNLOAD intent that carries the same autoplay intent.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(audioItem.uri, false, true,
                                playPendingIntent);
                    } else {
                        // Start downloader service, passing in pending intent
                        Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                        cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPendingIntent);

                        startService(cacheIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 12: // Download only
                if (playlist == null) break;

                AudioItem downloadItem = playlist.getItem(position);
                if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) break;

                // Same split as above, but with autoplay off.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(downloadItem.uri);
                    return true;
                } else {
                    // Start downloader service
                    Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", downloadItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                    startService(cacheIntent);

                    return true;
                }

            case 13: // Cancel download
                // Cancelling is done only through a bound cache service; without one, the choice
                // falls to break and returns true.
                if (playlist == null || audioCacheService == null) break;

                AudioItem cancelItem = playlist.getItem(position);
                if (cancelItem == null) break;

                audioCacheService.cancelDownload(cancelItem.uri);
                return true;

            // Both groups start playback at the chosen row.
            case 14:
            case 15:
                // Start at selected audioItem
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pauses only when the row is the service's current track on this same playlist; other
            // rows fall through unhandled.
            case 16:
                // Pause track at selected audioItem
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);

                    return true;
                }
                break;

            case 17:
                // Stop track at selected audioItem
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);

                    return true;
                }
                break;

            case 18:
                // Set when either the service position or the cached progress was reset, which
                // triggers a redraw of the list.
                boolean resetOut = false;
                // Reset playback of selected audioItem
                if (audioService != null && playlist != null) {
                    // For the playing track, the service rewinds and the cached progress drops to
                    // 0. For any other row only the cached progress is reset, and only when the
                    // cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.resetPosition();

                        // Modify cache data
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }

                        resetOut = true;
                    } else { // Different playlist
                        // Modify cache data
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);

                            resetOut = true;
                        }
                    }

                    if (resetOut) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy directly through a bound cache service, or through a DELETE
            // intent otherwise.
            case 19: // Delete downloaded file
                if (playlist == null) break;

                AudioItem deleteItem = playlist.getItem(position);
                if (deleteItem == null) break;

                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(deleteItem.uri);
                    return true;
                } else {
                    Intent cacheIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    cacheIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", deleteItem.uri);
                    startService(cacheIntent);

                    return true;
                }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private static String getEventName() {
        // The name is built from the activity type, giving "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Activity is starting.
     * @param savedInstanceState Activity's previously saved state if previously saved, null otherwise
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173206_activity_title);

        // Control buttons
        ViewStub radioControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (radioControlsViewStub != null) {
            radioControlsViewStub.setLayoutResource(R.layout.radio_controls);
            radioControlsViewStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so the control area takes no space.
            if (radioControlsViewStub.inflate() == null) radioControlsViewStub.setVisibility(View.GONE);
        }

        // Play button
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        // Pause button
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Stop button
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Make recycler view a bit faster by indicating that changes in content
        // will not alter the layout size
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, and only while still at the -1 sentinel.
        if (accentColor == -1) accentColor = AppInfo.getAccentColor(this);

        boolean trackInfoVisible = false;
        if (savedInstanceState != null) {
            trackInfoVisible = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoVisible;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as visible track info, so the playlist below is loaded with
            // max age 0.
            if (pendingTrackItem != null) trackInfoVisible = true;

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

            // These flags restore the spinner request, the refresh item and expandability without
            // waiting for the manager.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read launch extras
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh launch, so a rotation does not start the track again.
            if (savedInstanceState == null) autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and launches from a notification never auto-play track 0.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // With the manager idle, an expandable playlist is loaded from the saved file through the
        // manager; any other playlist is built right away from the resource arrays.
        if (!Radio173206_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173206_track_types,
                    R.array.Radio173206_track_files);

            if (playlistExpandable) {
                // Playlist refresh requires refresh action
                refreshNeeded = true;

                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. A saved playlist older than that
                // is not used, and the NOT_LOADED path expands it afresh.
                long maxAge = 86_400_000;

                if (showingTrackInfo || trackInfoVisible) { // Reloading with track info pending
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            } else { // Playlist not expandable
                // Built synchronously from the same four resource arrays that expandPlaylist
                // passes to the manager, so no broadcast is needed before showing it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173206/radio_playlist_620622_614544_173206";
                expander = expander.fromResources(this, R.array.Radio173206_track_files, R.array.Radio173206_track_titles,
                        R.array.Radio173206_track_descriptions, R.array.Radio173206_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffle();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy, so its result will arrive as a broadcast to the receiver
            // registered in onStart. Expandability is computed only on a fresh launch; on
            // recreation it came from the bundle.
            if (savedInstanceState == null) { // Launching activity
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173206_track_types,
                        R.array.Radio173206_track_files);
                refreshNeeded = playlistExpandable;
            }

            // If expanding, start progress indicator, and wait for expanding
            // completed broadcast before refreshing the view
            if (Radio173206_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may apply them again
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog runs once per id until removeDialog, and onPrepareDialog
        // runs before each show. Id 2 is track info; id 3 is the progress dialog that starts the
        // lookup.
        switch (id) {
            case 2:  // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both clear the flag, so onSaveInstanceState no
                                // longer marks the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return alertDialogBuilder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));

                // Indeterminate style necessary to show message string
                progressDialog.setIndeterminate(true);

                // Cancelling stops the running lookup and drops the dialog, so the next track-info
                // request builds it anew.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                removeDialog(3);
                            }
                        }
                    });

                return progressDialog;
        }

        // Default
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Show share menu item if enabled
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Enable share icon
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else { // Remove share menu item
            menu.removeItem(R.id.share);
        }

        // Find Refresh button for animations
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) showRefreshProgress();
        } else {
            refreshMenuItem = null;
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
     * Perform any final cleanup before an activity is destroyed
     */
    @Override
    protected void onDestroy() {
        // The running lookup is cancelled so its callback does not reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        // The service reference is dropped here; the unbind itself happened in onStop.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handle user choosing options menu item
     * @param selectedItem Item selected by user
     * @return boolean true if item selected handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem selectedItem) {
        // Handle item selection
        boolean success = false;

        Playlist.ShuffleMode shuffle;
        Playlist.RepeatMode repeat;

        switch(selectedItem.getItemId()) {
            case R.id.refresh: // Refresh button selected
                // The list position is saved before the expansion replaces the playlist;
                // refreshPlaylistView restores it.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;

            case R.id.goto_current_track:
                // Always answers with a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                success = true;
                break;

            case R.id.share:
                String text = "";

                // An active service supplies its now-playing text plus the URI of a remote current
                // item. Otherwise the playlist's current item is formatted, and an empty result
                // falls back to the app name.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is not worth sharing, so it is skipped.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem current = playlist.getCurrentItem();
                        text = buildShareText(current);
                    }
                }

                if (text.length() == 0) text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                // Send to activity chooser
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                success = true;
                break;

            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                success = true;
                break;

            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                success = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices are handled only with a playlist; otherwise success stays false
                // and the superclass gets the item.
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    success = true;
                }
                break;
        }

        // Unhandled ids go to the superclass, and its answer is returned.
        if (success == false) { // Allow super class to handle action
            if (super.onOptionsItemSelected(selectedItem)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Order of preference: the activity's playlist, then the service's shuffle mode, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistShuffle() {
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Activity is being sent to background. Save state.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so returning to the activity restores the scroll position and
        // playback state.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch(id) {
            case 2:
                // Fills the dialog only while it should be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) return;

                // Text
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the "no title" string instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);

                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, status and description blocks each use the same rule: a
                // value that is null or empty hides the heading, the divider and the text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else { // No artist
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistView != null) artistView.setVisibility(View.GONE);
                }

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);

                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else { // No album
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumView != null) albumView.setVisibility(View.GONE);
                }

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);

                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else { // No year
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearView != null) yearView.setVisibility(View.GONE);
                }

                // Shoutcast status
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else { // No Shoutcast status
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                // Description
                View descHeading = trackInfoView.findViewById(R.id.description_heading);
                View descLine = trackInfoView.findViewById(R.id.description_line);
                TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null) descLine.setVisibility(View.VISIBLE);

                    if (descTextView != null) {
                        descTextView.setText(trackInfoDescription);
                        descTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll waits until the dialog has been laid out, when
                            // the scroll view has its full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else { // No description
                    if (descHeading != null) descHeading.setVisibility(View.GONE);
                    if (descLine != null) descLine.setVisibility(View.GONE);
                    if (descTextView != null) descTextView.setVisibility(View.GONE);
                }
                break;

            case 3:
                // Starting track info task
                final AudioItem item = pendingTrackItem;

                if (item != null) {
                    boolean isLive = item.type.isLiveStream();

                    if (isLive) {
                        if (isNewTrackInfoHtml(item.uri)) { // HTML not known to be bad
                            pendingTrackItem = item;

                            TrackSelectCallback callback = new TrackSelectCallback(this, item);

                            trackInfoTask = new StreamInfoTask2(callback);
                            ((StreamInfoTask2) trackInfoTask).execute(item.uri);
                        } else { // HTML was bad previously
                            showTrackInfo(item, TrackInfo2.empty());
                        }
                    } else { // Opening asset or file
                        pendingTrackItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback(this, item);

                        if (item.isAsset()) {
                            trackInfoTask = new MetadataTask(callback);

                            try { // Start track info task
                                String fileNameOrPath = item.uri;
                                // Assets live under the playlist folder when one is set. Example:
                                // folder "music" and URI "a.mp3" open "music/a.mp3".
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileNameOrPath = playlist.folder + "/" + item.uri;
                                }

                                ((MetadataTask) trackInfoTask).execute(getAssets().openFd(fileNameOrPath));
                            } catch (IOException e) {
                                // An asset that cannot be opened still gets the dialog, with only
                                // the title and description, posted through TrackInfoRunnable.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoRunnable(this, item));
                                }
                            }
                        } else { // Stream or file
                            trackInfoTask = new StreamInfoTask(callback);

                            ((StreamInfoTask) trackInfoTask).execute(item.uri);
                        }
                    }
                } else { // No pending item
                    // No item is pending, for example after a cancel, so an error toast is posted
                    // instead of a lookup.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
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
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 equal the sound types passed by setSoundWithPermission. Denied or
        // cancelled requests do nothing, and the pending state is cleared afterwards for every
        // code.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset state
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        // On return to the activity, an expandable playlist is refreshed according to the
        // manager's saved status: EXPANDED starts a new expansion, and SAVED reloads a playlist up
        // to one day old.
        super.onRestart();

        // If playlist is expandable, expand or reload it
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio173206_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86_400_000); // 24 hours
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
        // Marks that the framework is keeping an instance across a configuration change; onPause
        // clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save state to Bundle
     * @param outState Bundle in which to place your saved state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a lookup runs, so a restored activity treats a
        // non-null value as a lookup in progress.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the bundle has no offset and 0 is restored.
        if (showingTrackInfo && trackInfoView != null) { // Save scroll offset
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info values
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text, so the existing value is kept when recreated
        outState.putString("StatusText", statusText);
    }

    /**
     * Activity becoming visible to the user. Bind to the audio service and register receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The preferred player type is re-read each time the activity becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // Connect to existing audioService if running
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second onStart does not bind again while this
            // connection is pending. onStop clears it and unbinds.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null,
                    this, AudioService.class);
            // Binding with START and player type 3 creates the service when needed, through
            // BIND_AUTO_CREATE, and onServiceConnected then attaches the playlist.
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver for messages from audio service
        if (audioServiceReceiver == null) {
            // State, now-playing text, position, track change and error broadcasts all go to one
            // receiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");

            // Respond when current track or position changes
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");

            filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register receiver for ringtone set event
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Register receiver for playlist manager events
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Returns at once if the service is not bound yet; onServiceConnected performs the same
        // refresh once it binds.
        refreshPlaybackUi();
    }

    /**
     * Activity is no longer visible. Release resources that might cause a memory leak.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding one,
        // which would write the file anyway.
        if (playlistExpandable && !Radio173206_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds after a completed bind or a pending one, so the connection is released either
        // way, and resets both flags for the next onStart.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The blinker is stopped and the time text left visible, so it is not hidden when the
        // activity returns.
        if (blinker != null) blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
        // The updater may be posted on either view, so both are cleared to end the once-a-second
        // chain.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

        // Cached references are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means the swatch has no colour, so the control bar keeps its background. A text
        // colour of -1 makes applyThemeColors fall back to the toolbar theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist, so another
     * player's state never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcast receiver to receive now playing track and track position changed events
         * @param context Context from which broadcast originated
         * @param intent Intent posted with broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check for action
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state;

                String stateStr = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant.
                state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button, resets the position to 0:00 and shows a
                    // steady time.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // refreshPlaybackUi restarts the once-a-second updater and sets the title
                        // if its view reference was cleared.
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Pausing shows play and starts the blinker; the progress chain ends on
                        // its own once the service reports not playing.
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;

                    case Stopped: // Show play button
                        // The seek bar is looked up only here, so a Stopped state resets it to 0
                        // when it exists in the layout.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked on stop unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Redraw visible items which may have changed status icons
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows show status icons for the current track, so every state change redraws the
                // list.
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            // Update seekBar and currentTimeView
            else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) { // Use seekBar
                    // A missing position extra defaults to 0, so the time shows "0:00".
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else { // No seekBar
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            // Update Now Playing text
            else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the "no track" placeholder. While the service is stopped,
                // real text is blanked instead, unless the title already shows that placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    // Clear text while stopped, unless status is already "no track"
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) { }
            else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title with the message; a null message leaves
                // the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs in the background and checks each playlist item's cache record against the files on
     * storage, and against the service's current track, returning whether any record changed. The
     * activity field has to be set before execute, since doInBackground reads the activity's
     * playlist and services through it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio173206 activity;

        @Override
        protected final void onCancelled() {}

        @Override
        protected final Object doInBackground(final Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;

            // Check if any downloaded files exist
            if (list != null && activity.audioCacheService != null) {
                // Whether caching and auto-download are allowed
                boolean cachingAllowed = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The placeholder from AudioItem.empty() stands in when the service plays
                    // another playlist, so the current-track test below is made against it.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    CacheItem.CacheState cacheState;
                    String uri;

                    int i, size = activity.playlist.size();

                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        uri = item.uri;
                        boolean currentTrack = item.matches(current);

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // An item marked cached loses that mark when its file name is empty or
                            // the file is gone.
                            if (cacheItem.cached) { // Was cached
                                boolean stillCached = cachingAllowed

                                        && activity.audioCacheService != null

                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0

                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!stillCached) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Status downloaded
                                // Check to see if still downloaded
                                boolean stillDownloaded = cachingAllowed

                                        && activity.audioCacheService != null

                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0

                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                // Update status
                                if (stillDownloaded) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else { // File doesn't exist
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            cacheState = cacheItem.state;

                            // Queued items are sent to the download queue again when auto download
                            // is allowed, skipping live streams and items that cannot be
                            // downloaded.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri); // Add to download queue
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING // Fix leftover status
                                    || cacheState == CacheItem.CacheState.STREAMING) {
                                // Check if current URI is playing or paused
                                if (!samePlaylist || !currentTrack) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track takes STREAMING, PLAYING or PAUSED from the service. A
                        // stopped service leaves it unchanged through continue.
                        if (samePlaylist && currentTrack) { // Current track of the playing playlist
                            // Set correct status, whether playing or not
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                cacheState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setStatus(uri, cacheState);
                            changed = true;
                        }
                    }
                } else { // No audio service
                    String uri;

                    int i, size = activity.playlist.size();

                    for (i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        uri = item.uri;

                        if (activity.audioCacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.cached) { // Was cached
                                boolean stillCached = cachingAllowed

                                        && activity.audioCacheService != null

                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0

                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!stillCached) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) { // Status downloaded
                                // Check to see if still downloaded
                                boolean stillDownloaded = cachingAllowed

                                        && activity.audioCacheService != null

                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0

                                        && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                // Update status
                                if (stillDownloaded) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else { // File doesn't exist
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean goes to onPostExecute, which redraws only on true.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or one with no changes leaves the list alone.
            if (isCancelled() || !changed) return;

            // Redraw cache icons
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Broadcast receiver to receive playlist saved, expanded and other playlist events
         * @param context Context from which broadcast originated
         * @param intent Intent posted with broadcast
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check for action
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap, against the old playlist: a service with no playlist,
                // or one with the same identity, gets the new list below.
                boolean serviceAttached = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat goes back to OFF on each load, while shuffle carries over from the old
                // playlist or the service.
                Playlist.RepeatMode previousRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffle();

                Playlist newPlaylist = Radio173206_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = shuffle;

                    // The service's current track is carried over before the view redraws, so the
                    // highlighted row stays on the playing item.
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written back, which also stores the new repeat and
                    // shuffle modes.
                    savePlaylist();

                    // If playlist used for playback, use new playlist
                    if (serviceAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update any values that changed after playlist load
                    refreshPlaybackUi();

                    // The blink resumes if the service is paused on this new playlist.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as the load case, without a save, because the manager saves after
                // expanding. The spinner stops once the swap is done.
                boolean serviceAttached = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode previousRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistShuffle();

                Playlist newPlaylist = Radio173206_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = shuffle;

                    updateServicePlaylist(playlist);

                    refreshPlaylistView();

                    // If playlist used for playback, use new playlist
                    if (serviceAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.Radio173206.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get status
                String statusStr = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");

                if (statusStr != null) {
                    // valueOf needs the STATUS extra to be the exact name of a PlaylistStatus
                    // constant. Only an expansion error stops the spinner; load and save errors
                    // change nothing here.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check for action
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Listener for a StreamInfoTask2 request about one AudioItem. On success it passes the TrackInfo2 to
     * radio.showTrackInfo.
     */
    static final class TrackSelectCallback implements StreamInfoTask2.DownloadListener {
        final Radio173206 radio;
        final AudioItem item;

        TrackSelectCallback(Radio173206 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo2 ti) {
            // showTrackInfo posts its work to the activity's handler, so this callback may run on
            // any thread.
            radio.showTrackInfo(item, ti);
        }

        @Override
        public final void onError(String url, int code) {
            // Only these error codes are remembered
            switch (code) {
                case TrackInfoTask.ERROR_HTTP:
                case TrackInfoTask.ERROR_NOT_A_STATUS_PAGE:
                    radio.lastBadHtml = url;
                    break;
            }
        }
    }

    /**
     * Receives file or asset metadata. It closes the progress dialog, fills the track-info fields,
     * with blanks when the info is null, and rebuilds dialog 2 before showing it.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Radio173206 radio;
        final AudioItem item;

        TrackInfoCallback(Radio173206 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti) {
            // The progress dialog is removed, not just dismissed, so the next request builds it
            // anew and runs onPrepareDialog again.
            radio.removeDialog(3);
            radio.clearTrackInfoState();
            radio.trackInfoTitle = item.title;
            if (ti != null) {
                radio.trackInfoArtist = ti.artist;
                radio.trackInfoAlbum = ti.album;
                radio.trackInfoYear = ti.year;
            } else {
                radio.trackInfoArtist = "";
                radio.trackInfoAlbum = "";
                radio.trackInfoYear = "";
            }
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;

            radio.prepareTrackInfoDialog();
            radio.showDialog(2);
        }
    }

    /**
     * Fallback used when an asset cannot be opened. It shows dialog 2 with only the title and
     * description.
     */
    static final class TrackInfoRunnable implements Runnable {
        final Radio173206 radio;
        final AudioItem item;

        TrackInfoRunnable(Radio173206 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.clearTrackInfoState();
            radio.prepareTrackInfoDialog();
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
            radio.trackInfoShoutcast = "";
            radio.trackInfoDescription = item.description;
            radio.refreshTrackInfoViews();
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Used when dialog 3 is prepared without a pending item; it closes the progress dialog and
     * reports the failure in a toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Radio173206 radio;

        TrackInfoErrorRunnable(Radio173206 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
