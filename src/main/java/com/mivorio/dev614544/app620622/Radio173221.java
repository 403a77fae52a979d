/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls. It
 * drives a bound AudioService by handing it this playlist and sending it action intents, and an
 * AudioServiceReceiver turns the service's local broadcasts back into title, time and button
 * updates. The playlist is either built at once from resource arrays or loaded, expanded and saved
 * by Radio173221_PlaylistManager, whose results come back through PlaylistManagerReceiver. Row
 * context menus fetch track info into fields that a managed dialog shows, share text, set sounds
 * after settings and storage permission checks, and manage cached downloads. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them.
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
 * Acts as the click listener for its own control buttons and as both adapter callbacks, so
 * AudioListAdapter reports row taps to onItemClick and asks onCreateItemContextMenu to fill a
 * row's menu. refreshList passes this activity into the adapter's constructor for that purpose.
 */
public class Radio173221
    extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so every instance of the activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Context-menu group ids. A menu entry carries one of these as its group id and the row
     * position as its item id, which is how onContextItemSelected recovers both the action and the
     * track without other state. The values must stay distinct from each other, and adding an
     * action means adding a case there.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_START_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Ids for the managed dialogs. showDialog builds each one through onCreateDialog and runs
     * onPrepareDialog before every showing, and removeDialog discards it so that the next
     * showDialog builds it again.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

    /**
     * The first three values double as runtime-permission request codes and as the values kept in
     * pendingRequestCode, so onRequestPermissionsResult and setSoundWithPermission both switch on
     * them. The write-settings code comes back through onActivityResult and is kept apart from
     * them.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Services and broadcast receivers
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or a disconnect. Together with
     * serviceBindRequested it keeps onStart and playTrack from binding a second time while a bind
     * is already done or pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The sound request that is waiting on a permission; -1 in either field means none.
     * setSoundWithPermission and requestWriteSettingsThenSet fill both fields, the permission and
     * settings callbacks read them, and every path that finishes or abandons the request puts -1
     * back.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set only by cacheConnection. While it is null, the download and delete menu actions start
     * AudioCacheService with intents instead, and cancel and reset leave the cache alone.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Player settings
    private PlayerType playerType = PlayerType.STREAM;

    // Toast
    private Toast toast = null;

    // Theme and toolbar colors
    private int themeColor = -536870913;
    /**
     * Set by applyToolbarColor: it starts as themeColor and is replaced by
     * ThemeUtils.getAccentColor when a toolbar theme resource exists.
     */
    private int themeTint = -536870913;
    /**
     * Last swatch color other than -1 from onToolbarSwatchReady; it is painted behind the control
     * bar.
     */
    private int toolbarColor;

    String trackInfoTitle;	// Item title
    String trackInfoAlbum;	// Album name
    String trackInfoArtist;	// Artist's name
    String trackInfoYear;	// Year album was recorded
    String trackInfoShoutcast;	// Stream info and statistics
    String trackInfoDescription;	// Item description
    /**
     * Captured in onSaveInstanceState only while the dialog is up, restored in onCreate, and
     * applied by onPrepareDialog after layout. showTrackInfo resets it to 0 for freshly fetched
     * info.
     */
    int trackInfoScrollY;	// Scroll position of description

    /**
     * Mirrors the last text given to setTrackTitle and is kept even when the title view is
     * missing. It is saved across recreation, and the Stopped and text-changed handlers compare it
     * with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    // Content view of the track info dialog
    private View trackInfoView;

    /**
     * Set by updateRefreshItem when an expansion starts before the options menu exists;
     * onCreateOptionsMenu then expands the refresh action once it finds the item, and
     * hideRefreshItem clears the flag. It is saved across recreation, so a rotation during an
     * expansion keeps the indicator.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry at all. onCreate sets it true for
     * expandable playlists, and when it is false onCreateOptionsMenu removes the item and leaves
     * refreshItem null.
     */
    private boolean needRefreshAction;

    /**
     * The list's playlist. It may be replaced by a loaded or expanded playlist, or by the
     * service's own instance of the same playlist in onServiceConnected, so other code should not
     * hold on to an older reference.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource track list needs expanding by the playlist manager. It decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that was not opened from a notification. The first of
     * refreshList or onServiceConnected to see a connected service consumes it and plays track 0
     * when the service is free.
     */
    private boolean autoPlayOnStart;
    /**
     * Track to start on launch, taken from the AutoPlayTrack extra, or -1 for none. It wins over
     * autoPlayOnStart and is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    private boolean configChanging;

    // Controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Feature switches for the row menu. An entry is added only when its flag is true, and
     * onContextItemSelected checks the same flag again, so with these values share is offered and
     * the three sound settings are not.
     */
    private boolean shareItemEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Blinks the elapsed-time text while playback is paused. The Paused state and the connect and
     * loaded paths start it; Preparing, Playing and Stopped stop it and force the text visible
     * again, and onStop stops it.
     */
    private BlinkTimer blinkHelper;
    /**
     * Visibility that the next blink tick applies; the tick flips it after use.
     */
    private boolean timeVisible = false;
    /**
     * The refresh menu item, or null before the menu exists or when refresh is not offered.
     * updateRefreshItem and hideRefreshItem touch its action view only when it is set.
     */
    private MenuItem refreshItem;

    // Display
    private int screenRotation = -1;

    // Threading
    private final Handler handler = new Handler();
    /**
     * Created once, in the constructor, so the very same reference can be posted again and again
     * and later removed with removeCallbacks.
     */
    private Runnable progressUpdater;

    /**
     * -1 means not fetched yet. onCreate loads the app accent color once, and the share fallback
     * text passes it to AppInfo.getAppName.
     */
    int accentColor = -1;

    private MetadataTask2 cacheServiceState;
    /**
     * Cancelled and dropped in onStop so that a background pass does not keep running against a
     * stopped screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * True while the track info dialog is up. It is saved so a recreated activity keeps it, and
     * while it or a pending fetch is being restored, onCreate loads the playlist with a maximum
     * age of 0.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose info fetch returned null. hasNewHtml makes later requests
     * for that URI skip the fetch and show empty info. It is volatile so that a write made on
     * another thread is seen by the UI thread, and it is saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is non-null from the menu choice until showTrackInfo or
     * a cancel clears it, and onPrepareDialog reads it to start the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so that the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Builds the blink and progress runnables once per instance. They read the view fields when
     * they run, so they use views found later and skip work while those fields are null.
     */
    public Radio173221() {
        // Each tick applies timeVisible to the time text and then flips it, so the text alternates
        // between shown and hidden; BlinkTimer decides how often the tick runs.
        blinkHelper = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            }
        });

        // Polls the service once a second while it plays. A position of -1 means none is known and
        // shows 0:00; any other value goes through TimeFormatter. The runnable posts itself again
        // on the view it updated only while isPlaying is true, so the chain ends on its own when
        // playback stops, and onStop also removes it from both views.
        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else
                    {
                        // Without a seek bar, only the time text is kept current, and the next
                        // tick is posted on the time view instead.
                        int position = audioService.getPosition();
                        if (position != -1) {
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            setCurrentTime("0:00");
                        }

                        if (audioService.isPlaying()) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    // --- Interface implementations ---
    @Override
    public void onClick(View view) {
        // Play, pause and stop do nothing until the service is connected. Previous and next also
        // work without the service by moving the local cursor, and they report a missing playlist
        // with a toast.
        if (view != null) {
            int id = view.getId();

            // Hands this playlist to the service before sending the play intent, so the track
            // index in the extra refers to it; with no playlist, index 0 is sent.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX",
                                    (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service is already playing this playlist, the service moves to the
                // other track. Otherwise only the highlighted row moves, nothing starts playing,
                // and the adapter is redrawn to show the change.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle, so a tap always flips between
                // the two, saves the choice and shows a toast.
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or mode counts as OFF, and each tap moves OFF to ONE_TRACK,
                // ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF. For example, the first tap
                // on a fresh playlist repeats the current song.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                                                    ? playlist.repeatMode
                                                    : Playlist.RepeatMode.OFF;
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
    }
    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Fills a row's menu only for a valid position. The header is the item title plus a track-info
     * entry, or a generic title when the item is null. Each entry stores the action as its group
     * id and the position as its item id for onContextItemSelected, and the ringtone entry also
     * needs hasTelephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    // Track info
                    menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                if (item == null) {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(CONTEXT_MENU_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareItemEnabled) {
                    menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }


    // --- Overrides ---
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173221_activity_title);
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
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * Handles the return from the system write-settings screen. If the permission is now granted
     * and both pending values are set, the stored request is retried, which may still ask for
     * storage permission; if not, the request is dropped. Every request code still reaches the
     * superclass afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        // Call inherited back-pressed method
        super.onBackPressed();
    }

    /**
     * The item id is the row position set in onCreateItemContextMenu, and -1 means the entry was
     * not built that way, so the superclass handles it. Every known group ends by returning true,
     * even when its checks fail and nothing happens, so only unknown groups reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            // No valid menu item
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            // trackInfoItem must be set before showDialog, because onPrepareDialog for the
            // progress dialog reads it to choose and start the fetch.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {

                        trackInfoItem = audioItem;

                        showDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Write-settings access is checked first, since it is the one that needs the system
            // screen; setSoundWithPermission then checks storage permission. The notification and
            // alarm cases follow the same pattern.
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_CODE_RINGTONE, position);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_CODE_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            }
            case CONTEXT_MENU_ALARM_SOUND: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_ALARM, position);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_CODE_ALARM, position);
                    }
                    return true;
                }
                break;
            }
            // Share builds its text from the selected row, not from what the service is playing.
            // On an error a toast is shown and no send activity starts, but the item still counts
            // as handled.
            case CONTEXT_MENU_SHARE: {
                if (shareItemEnabled) {
                    Intent intent = null;
                    int errorMessageId = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            errorMessageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessageId = R.string.error_no_playlist;
                    }

                    if (errorMessageId != 0) {
                        // Error -- display toast.
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            // Only downloadable items that are not live streams qualify. The play PendingIntent
            // targets AudioService with this row's index, player type, playlist id, manager
            // prefix, the title when present, and a further PendingIntent wrapping the manager's
            // load intent for the playlist file. Each PendingIntent gets a new IdGenerator request
            // code, because with flags 0 an equal intent under the same request code returns the
            // existing PendingIntent with its old extras.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable())
                        && (audioItem.type.isLiveStream() == false)) {

                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Intent that plays the track once it has been downloaded
                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY",
                                                        null,
                                                        this,
                                                        AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID",
                                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio173221_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio173221_PlaylistManager.createLoadIntent(this,
                                                                                         "Radio173221_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // getService can return null; in that case the toast is shown and the
                        // choice still counts as handled.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }

                        // A bound cache service is called directly. Otherwise the same request,
                        // with autoplay on and the play PendingIntent, is sent as a DOWNLOAD
                        // intent that starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPendingIntent);

                            startService(intent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null) && audioItem.isDownloadable()
                          && (audioItem.type.isLiveStream() == false)) {

                        // Plain download: the same path as above, but with autoplay off and no
                        // play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it nothing happens, and the
                // choice still returns true through the common exit.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both entries play the row's track, the same as a tap on the row.
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_START_TRACK: {
                playTrack(position);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE: {
                // Pause and stop act only on the row that the service is playing from this same
                // playlist, and auto-start is turned off before the intent is sent. Any other row
                // is left alone.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = (currentPlaylist && playlist.isCurrentIndex(position));

                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = (currentPlaylist && playlist.isCurrentIndex(position));

                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());
                        startService(intent);

                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_RESET: {
                // On the playing row, the service rewinds and the cached progress is set to zero.
                // On any other row, only the cached progress is set to zero, which needs the bound
                // cache service. The list is redrawn only when something was reset.
                if ((audioService != null) && (playlist != null)) {
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrack = (currentPlaylist && playlist.isCurrentIndex(position));
                    boolean refresh = false;

                    if (currentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
                break;
            }
            case CONTEXT_MENU_DELETE: {
                // Deletes the item's cached file, either through the bound cache service or
                // through a DELETE intent that starts the service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if ((audioItem != null)) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {

                            Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
    /**
     * When shareMenuVisible is true, the share item is forced into the toolbar with its icon;
     * otherwise it is removed. The refresh item is kept only when needRefreshAction is true, and
     * if an expansion began before the menu existed, its progress view is expanded now. The final
     * call goes to the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set the share item to show as an action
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Inflates the controls before finding the buttons, since the buttons live in the inflated
     * layout. It restores the saved fields before choosing how to get the playlist, because the
     * track info flags pick the maximum age for the load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173221_activity_title);

        boolean needRestoreTrackInfo = false;
        boolean fromNotification = false;
        ViewStub controlsStub;

        // This is where we display control buttons
        controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // When the stub is absent, the buttons below are simply not found and their listeners are
        // skipped.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id the inflated root has in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Adapter changes don't change the size of the list
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        // These keys must match those written in onSaveInstanceState. A pending trackInfoItem
        // means the progress dialog was up when the activity went away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needRestoreTrackInfo = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Read only on a fresh start, so a recreated activity does not start the track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay at startup unless coming up from a notification
        autoPlayOnStart = ((savedInstanceState == null) && (fromNotification == false));

        // There are three paths. If the manager is idle and the list is expandable, the saved file
        // is loaded asynchronously and PlaylistManagerReceiver fills the list. If the list is not
        // expandable, the playlist is built now from the resource arrays. If the manager is still
        // loading, nothing starts and the activity waits for the manager's broadcast.
        if (Radio173221_PlaylistManager.isLoading(this) == false) {
            // isExpandable reports whether the resource list needs expanding.
            playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Radio173221_track_types,
                                                           R.array.Radio173221_track_files);

            if (playlistExpandable) {
                // Playlist expandable -- load a previously-saved version if there is one.
                needRefreshAction = true;

                // Maximum age is one day, or 0 while track info is being shown or restored
                loadPlaylist((showingTrackInfo || needRestoreTrackInfo) ? 0 : (1000L * 60 * 60 * 24));
            } else {
                // Playlist not expandable -- just use the resources.
                String storeKey = "Radio173221/radio_playlist_620622_614544_173221";
                // The path is this list's store key. The built playlist gets AUTOMATIC expansion,
                // the current shuffle order, repeat off, and this class name as its owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = storeKey;

                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                                      R.array.Radio173221_track_files,
                                      R.array.Radio173221_track_titles,
                                      R.array.Radio173221_track_descriptions,
                                      R.array.Radio173221_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                // refreshList attaches the adapter now, since no manager broadcast follows a
                // playlist built this way.
                refreshList();
            }
        } else {
            // Loading is in progress -- don't start an asynchronous load over the top of it.
            if (savedInstanceState == null) {
                // The chained assignment gives both flags the same value; after a recreation, the
                // saved values are kept instead.
                playlistExpandable =
                    needRefreshAction = Playlist.isExpandable(this,
                                                                   R.array.Radio173221_track_types,
                                                                   R.array.Radio173221_track_files);
            }

            // An expansion that is already running shows the refresh progress; before the menu
            // exists, this only sets startProgressWhenReady.
            if (Radio173221_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Save the current screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to take the color from the toolbar theme; onToolbarSwatchReady
        // repeats the call later with the swatch's text color.
        applyToolbarColor(-1);
    }
    /**
     * The info dialog's content view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position; OK and cancel both clear showingTrackInfo.
     * The progress dialog's cancel stops a running fetch and removes the dialog, so the next
     * request builds a fresh one; with no task running, cancelling only closes it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_ID_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                                              .inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dlg;
            }
        }

        return super.onCreateDialog(id);
    }
    /**
     * Reloads the content ad into the same layout once the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * Cancels a running fetch so that its result is not shown after the activity is gone, and
     * drops the service reference; the unbinding itself happens in onStop.
     */
    @Override
    protected void onDestroy() {
        // Cancel any current operation in progress
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }
    /**
     * Items this activity handles return true. Anything else, including a repeat item while no
     * playlist exists, is offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // Saves the scroll row and the current track first, so refreshList can restore
                // them once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // With an active service, the text comes from what it plays: its now-playing text
            // unless that is empty or the no_track placeholder, followed, for a remote item, by a
            // space and the URI. So a playing remote track titled Song gives the listening_to text
            // for Song, then a space and its URI. Otherwise the playlist's current item goes
            // through buildNowPlayingText, and an empty result falls back to the app name.
            case R.id.share: {
                handled = true;
                String shareText = "";
                if ((audioService != null) && (audioService.isActive())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                        && (title.equals(getString(R.string.no_track)) == false)) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        String audioUrl = audioItem.uri;
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioUrl;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            }
            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                               null,
                                               this,
                                               audioService.getClass());
                    startService(intent);
                }
                break;
            }
            default:
            break;
        }

        // If the activity did not take any action, give the super class a chance
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    /**
     * Saves the list position and current track each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        configChanging = false;
    }
    /**
     * For the info dialog, each optional section shows its heading, divider line and text only
     * when its field is non-empty, and hides all three otherwise. The title always shows, with
     * track_has_no_title standing in for an empty one. For the progress dialog, it starts the
     * fetch that suits the item, and every outcome ends in showTrackInfo or in removal of the
     * dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_ID_TRACK_INFO: {
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    // Set artist's name
                    View artistView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set album name
                    View albumView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set album recording year
                    View yearView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Stream info and statistics
                    View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Track description
                    View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_ID_GETTING_TRACK_INFO: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isLiveStream();

                    // Live streams are queried with StreamInfoTask2 unless the last query for this
                    // URI failed. A null result records the URI in lastBadHtml, so later requests
                    // show empty info at once.
                    if (isLiveStream) {
                        if (hasNewHtml(audioItem.uri)) {
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    if (trackInfo == null) {
                                        lastBadHtml = audioItem.uri;
                                    }
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };

                            StreamInfoTask2 fetch = new StreamInfoTask2(callback);
                            trackInfoTask = fetch;
                            fetch.execute(audioItem.uri);
                        } else {
                            // TrackInfo2.empty() is compared by identity in showTrackInfo, which
                            // then shows only the title and the description.
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else // (ordinary audio file)
                    {
                        TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 trackInfo) {
                                    showTrackInfo(audioItem, trackInfo);
                                }
                            };

                        // Assets are opened from the playlist folder: folder audio and file
                        // song.mp3 open audio/song.mp3, while a null or empty folder opens the
                        // file name alone.
                        if (audioItem.isAsset()) {
                            MetadataTask getAssetMetadataTask = new MetadataTask(callback);
                            trackInfoTask = getAssetMetadataTask;
                            try {
                                String filename = audioItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                filename = (audioFolder == null || "".equals(audioFolder))
                                    ? filename
                                    : audioFolder + "/" + filename;

                                getAssetMetadataTask.execute(getAssets().openFd(filename));
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                                            showTrackInfo(audioItem, TrackInfo2.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Other items are read by URI with StreamInfoTask.
                            StreamInfoTask getMetadataTask = new StreamInfoTask(callback);
                            trackInfoTask = getMetadataTask;
                            getMetadataTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * A grant sets the matching sound type for the stored track, and a denial does nothing. Both
     * pending fields are reset to -1 afterwards for every request code, including the codes passed
     * on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch(requestCode) {
            case REQUEST_CODE_RINGTONE: {
                // An empty result array, as when the request is interrupted, counts as a denial.
                // pendingTrackIndex holds the track index stored by setSoundWithPermission.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    /**
     * On return, only expandable playlists are checked. The ad is refreshed, and the manager's
     * saved status decides whether to expand again or to reload the saved file with the one-day
     * limit; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio173221_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist((long)1000 * (long)60 * (long)60 * (long)24);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is read from the view
     * only while the dialog is up; otherwise its key is absent and onCreate falls back to 0.
     * trackInfoItem is written only while a fetch is pending, so its absence restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
    /**
     * Records that the activity is being recreated for a configuration change, then passes on the
     * base class's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Reads the player type, binds to AudioService unless a bind is already done or pending, and
     * registers the three local receivers. Each receiver is registered only while its field is
     * null, so a second onStart does not register it twice; onStop unregisters them and nulls the
     * fields. updateControls then refreshes the UI from a service that connected earlier.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if ((serviceBound == false) && (serviceBindRequested == false)) {
            serviceBindRequested = true;

            // Bind to the audio service; the playlist is handed over on connection
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START",
                                        null,
                                        this,
                                        AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

            // BIND_AUTO_CREATE creates the service if needed; the playlist is handed over in
            // playbackConnection once it connects.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }


        // Track the SetRingtoneService's current operation
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager's current operation
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }
    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache pass, unbinds, unregisters and nulls the receivers, and
     * stops both timers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it
        if (playlistExpandable && (Radio173221_PlaylistManager.isSavingOrExpanding(this) == false)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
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

        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulling these views makes the next updateControls look the title up again and set it
        // from the service, and keeps the progress runnable from updating a seek bar that is no
        // longer current.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears startProgressWhenReady, so a stale indicator
        // does not come back with the menu.
        hideRefreshItem();
    }
    @Override
    protected void onUserLeaveHint() {
    }
    // -- end interface implementations

    // --- Event handlers ---
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar background unchanged. The text color is passed on,
        // and -1 there means the theme's control color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }
    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, in this activity's
     * own preferences, together with the player state name and the current track when a playlist
     * exists. refreshList reads listIndex back to restore the scroll, and commit writes
     * synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playerState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    prefEditor.commit();
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        /**
         * Handles the playlist manager's results. For a loaded or expanded playlist, preserveTrack
         * and the shuffle order are both worked out before playlist is replaced, so they refer to
         * the previous list: the new list keeps the old shuffle order and starts with repeat off.
         * A loaded playlist is saved again, and when the service is paused on it the time starts
         * blinking; an expanded one is not saved here, because the expand request asked the
         * manager to save afterwards.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Pending playlist load -- add to list when loaded
            if ("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the loaded playlist to the AudioService if it has none or the same one
                boolean preserveTrack = false;
                // This is compared against the list's playlist before that playlist is replaced:
                // it is true when the service has no playlist or is on the one being refreshed.
                if ((audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    preserveTrack = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = getPlaybackMode();

                Playlist loadedPlaylist = Radio173221_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Populate list with new playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;

                    // syncServicePlaylist runs before the list redraw, so the new playlist's
                    // current index and player state already match the service.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    // The service takes the new instance when it had no playlist or had the
                    // previous one; a service on another playlist keeps that playlist.
                    if (preserveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())
                        && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Load was not available, so we will expand the playlist
                // from the resources
                expandPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean preserveTrack = false;
                if ((audioService != null)
                    && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    preserveTrack = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = getPlaybackMode();

                Playlist loadedPlaylist = Radio173221_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Populate list with new playlist -- restore repeat and shuffle mode
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (preserveTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error has occurred -- check the extras
                String statusString =
                    intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * With -1, the color comes from the toolbar theme's control color, and if there is no toolbar
     * theme resource the previous themeColor stays. Icons are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its color, and the title and time texts take the same color.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                // Get the color from the theme
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, resId));
                this.themeColor = color;
            }
        }
        else {
            this.themeColor = color;
        }

        // Default tint from toolbar color
        this.themeTint = this.themeColor;

        int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            this.themeTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);
        }

        // Assign new colors
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.themeColor,
                                        PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.themeColor,
                                       PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.themeColor);
        }

        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.themeColor);
        }

        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton !=  null) {
            stopButton.setColorFilter(this.themeColor,
                                      PorterDuff.Mode.SRC_IN);
        }
    }
    // -- end event handlers

    // --- Helper methods ---
    private void setCurrentTime(String currentTimeString) {
        // Looks the view up once and caches it; before the controls exist, the text is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }
    /**
     * statusText is set first, so the text survives even when the view is not found.
     */
    private void setTrackTitle(String itemTitle) {
        statusText = itemTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(itemTitle);
        }
    }
    /**
     * Pause shows only while playing and while the service's playlist is this one; otherwise play
     * shows. When both buttons exist, exactly one of them is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying) && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the share line: the title, then whatever of artist, album and year exist in
     * parentheses. Examples are "Song (Band, Album, 1999)", "Song (Album)" or just "Song". Live
     * streams add the URL after a space, and an item without a title uses its URL alone. The
     * result goes through the listening_to string, and is empty when there is nothing to describe.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String track = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean showArtist = ((artist != null) && (artist.length() > 0));
                boolean showAlbum = ((album != null) && (album.length() > 0));
                boolean showYear = ((year != null) && (year.length() > 0));
                if (showArtist || showAlbum || showYear) {
                    nowPlaying += track;
                    nowPlaying += " (";
                    if (showArtist) {
                        nowPlaying += artist;
                        if (showAlbum) {
                            nowPlaying += ", ";
                            nowPlaying += album;
                        }

                        if (showYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (showAlbum) {
                        nowPlaying += album;
                        if (showYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (showYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = track;
                }

                if (audioItem.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Sets the order on the list's playlist and on the service's playlist, which may be the same
     * object, and saves the mode name under PLAYLIST_MODE in the shared audio preferences. Only
     * the toolbar indicator passes toast text; menu choices pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode order, String toastText) {
        // Set the playlist order mode directly
        if (playlist != null) {
            playlist.shuffleMode = order;
        }

        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = order;
        }

        // Save the mode in SharedPreferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", order.name());
                prefEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    /**
     * Follows the same pattern for repeat: the service gets the mode through its setter, the local
     * playlist gets it directly, and the name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the mode in SharedPreferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }
    /**
     * One Toast is created and reused, so quick repeated taps replace its text rather than queue
     * several toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    /**
     * Both buttons call the same listener, which tells them apart by which; dismissing with back
     * or by tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                    DialogInterface.OnClickListener listener,
                                    DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the request before anything else, because the permission callback and the rationale
     * dialog both read it later. -1 in either field means nothing is pending.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // If we don't have permission to write the sound file, then ask
        // the user if they will allow us to request it.
        //
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // When the system says an explanation is due, the user sees it first. OK requests the
            // permission with pendingRequestCode as the request code so onRequestPermissionsResult
            // can match it, and cancel or dismissal drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Radio173221.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                     pendingRequestCode = -1;
                                     pendingTrackIndex = -1;
                                     break;
                                }
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                             pendingRequestCode = -1;
                             pendingTrackIndex = -1;
                        }
                    };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation is needed, so the permission is requested at once; the answer
                // arrives in onRequestPermissionsResult under requestCode.
                ActivityCompat.requestPermissions(this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              requestCode);

            }
        } else {
            // Permission is already granted, so the sound is set now and the pending request is
            // cleared here, since no callback will clear it.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE: {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_CODE_NOTIFICATION: {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_CODE_ALARM: {
                    setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request, then explains why the system write-settings screen is needed. OK opens
     * that screen for this package, and onActivityResult resumes the request on return; the other
     * button or a dismissal clears the request.
     */
    private void requestWriteSettingsThenSet(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent =
                                    new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));

                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Before VERSION_CODES.M, writing system settings needs no runtime grant, so the method
     * returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a device that reports PHONE_TYPE_NONE counts as having no telephony; a missing
     * TelephonyManager counts as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            return true;
        }
        return false;
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for a ringtone, that the device has
     * telephony; each failure shows its own toast. If all checks pass, SetRingtoneService gets the
     * item, the playlist folder and the sound type.
     */
    private void setSoundFromTrack(final int trackIndex, int ringtoneType) {
        // Verify that external storage is available
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An invalid index yields no item, which leads to the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                                        ? playlist.getItem(trackIndex)
                                        : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // Go ahead and start the service
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps the three supported RingtoneManager types to display names for the error toasts; any
     * other type throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(resId);
    }
    /**
     * Lower-cases the type name and appends a suffix, giving radio_event.
     */
    private static String buildEventName() {
        String lower = "Radio".toLowerCase();
        return lower + "_" + "event";
    }
    /**
     * True for a non-null URL that differs from the last one whose info fetch failed, so a null
     * URL never triggers a fetch.
     */
    private boolean hasNewHtml(String url) {
        return ((url != null) && (url.equals(lastBadHtml) == false));
    }
    /**
     * False when the cache service is not bound or the name is null or empty; otherwise it asks
     * the service for the full path and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    /**
     * Hands newPlaylist to the service while keeping the service's position. A service without a
     * playlist simply receives it. When isEqualTo reports a difference but isSamePlaylist matches,
     * the current track is carried over: the service's index if its item is the service's current
     * item, otherwise the current item's position in the new list, found by item and then by URI.
     * When the playlist is not the same one either, the service is left alone.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 3 but the item there is not its current
                    // item, and the current item sits at 5 in the new list, so the result is 5. If
                    // neither the item nor its URI is found, the index stays -1 and the new list
                    // keeps its own index.
                    if ((index == -1)
                        || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state, which savePlaybackState later stores by
                // name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than the given
     * age; PlaylistManagerReceiver handles the LOADED or NOT_LOADED broadcast that comes back.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {

        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.action.LOAD",
                                    null,
                                    this,
                                    Radio173221_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173221_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }
    /**
     * Saves to the same file that loadPlaylist reads. setCurrentPlaylist must come before
     * startService, so the manager has the playlist by the time it handles the request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.action.SAVE",
                                    null,
                                    this,
                                    Radio173221_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173221_playlist.json");

        // Hand the playlist to the manager through a static variable
        Radio173221_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    /**
     * Builds a fresh expander playlist, with the current shuffle order and repeat off, as the
     * manager's starting point. It then passes the four resource array ids so the manager can fill
     * the playlist, and asks it to save the result to the playlist file. The refresh progress
     * shows until PLAYLIST_EXPANDED or an expansion error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.action.EXPAND",
                                    null,
                                    getApplicationContext(),
                                    Radio173221_PlaylistManager.class);
        String storeKey = "Radio173221/radio_playlist_620622_614544_173221";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = storeKey;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio173221_PlaylistManager.setCurrentPlaylist(expander.build());

        // Run the playlist expander
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio173221_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio173221_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio173221_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio173221_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
                        "Radio173221_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        updateRefreshItem();
    }
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved row. Auto-play needs a connected service; until one connects, both flags are left for
     * onServiceConnected. An explicit autoPlayTrack wins and is used once; otherwise
     * autoPlayOnStart plays track 0. Either starts only when the service is stopped, or paused on
     * another playlist, so a playing or paused track of this list is never restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_radio173221);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && (isPlayingThisPlaylist == false))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    return;
                }

                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                    || (audioService.isPaused() && (isPlayingThisPlaylist == false))) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }
    /**
     * May be called from a fetch callback, so it clears the pending fetch at once and posts the
     * dialog work to the handler created with the activity. Real info puts the song title below
     * the item title after a blank line and builds the stream section; null or the empty instance
     * gives the item title with no stream section. Artist, album and year are cleared, the
     * description comes from the item, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
                    String shoutcast;
                    if ((trackInfo != null) && (trackInfo != TrackInfo2.empty())) {
                        String newline = System.getProperty("line.separator");

                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0)
                                            ? item.title + newline + newline + trackInfo.getSongTitle()
                                            : item.title;
                        // A non-zero streamStatus reads as online and 0 as offline. The listener
                        // counts go into their format string as current, then unique, followed by
                        // the peak, maximum and bitrate lines.
                        shoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                    + getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + newline
                                    + getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + newline
                                    + getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + newline
                                    + getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_ID_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties every info field, so onPrepareDialog would hide all optional sections and show the
     * no-title text.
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
        removeDialog(DIALOG_ID_TRACK_INFO);
    }

    void hideTrackInfoProgress() {
        removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
    }

    /**
     * Prefers the list's own shuffle mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode result = null;

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * A named preferences file, separate from the getPreferences store that savePlaybackState and
     * refreshList use for the scroll row and the track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True when the service's playlist is this list's playlist, whatever the playback state;
     * callers check isPlaying or the state themselves.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null)
                  && (playlist != null)
                  && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    // --- Private fields ---
    // -- Services and broadcast receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * On connection, it updates the controls and blinks the time if the service is paused on this
     * list. It then either adopts the service's instance of the same playlist, so the list and the
     * service share one cursor and mode state, or hands over this list when the service has no
     * playlist or an empty one. Finally it applies any pending auto-play by the same rule as
     * refreshList.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if ((audioService != null) && (isPlayingCurrentPlaylist())
                && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Use the service's instance of our playlist
                        playlist = audioServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // The adapter may not exist yet while the playlist is still loading;
                        // refreshList will then use the adopted playlist.
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet -- give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                boolean canAutoPlay = audioService.isStopped()
                    || (audioService.isPaused() && (playlist.isSamePlaylist(audioService.getPlaylist()) == false));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Moves the cursor, then takes the item from the adapter rather than from the playlist;
     * without an item or a service, only the cursor moves. Otherwise the service gets this
     * playlist and a play intent for the index, and the title view is dropped so updateControls
     * reads the new title. If the service is not bound yet, the same intent is used to bind, and
     * the connection callback updates the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (serviceBound == false) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }
    /**
     * On connection, the service switches to the shared cache file and then merges this activity's
     * cache file into it; a disconnect clears the bound flag and the stored state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173221_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceState = null;
        }
    };
    /**
     * Does nothing unless the service plays this list. The title is set only when trackTitleView
     * is null, which playTrack and onStop arrange, so routine refreshes keep the text that the
     * broadcasts put there. The time shows the position or 0:00, the progress chain restarts while
     * playing, and the buttons follow isPlaying.
     */
    private void updateControls() {
        if ((audioService != null) && (isPlayingCurrentPlaylist())) {
            boolean hasItem = audioService.isActive();

            // Update the title
            if (hasItem) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTime("0:00");
                }

                if ((audioService.isPlaying()) && (currentTimeView != null)) {
                    // Removing before posting keeps a single progress chain, however often this
                    // method runs.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    /**
     * Collapses the progress action view if the item exists, and clears startProgressWhenReady
     * either way.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    private void updateRefreshItem() {
        // If the menu item is not available yet, start the progress
        // indicator once it becomes available
        boolean spin = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

            // The refresh action is in the options menu, so we can start it now
            spin = false;
        }

        startProgressWhenReady = spin;
    }
    // -- end private fields

    // --- Private classes ---
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }
        // Respond to AudioService broadcasts
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this list. STATE_CHANGED must carry
            // a PlaybackState name in its STATE extra, since valueOf accepts nothing else, and
            // after each state the list is redrawn so the rows show the new state.
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false) {
                // Our playlist is not currently being played
                return;
            }

            // State changed -- e.g., from Stopped to Preparing, or Preparing to Playing
            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    // Preparing already shows pause, stops the blinking and resets the time, so
                    // the controls react before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing: {
                        updateControls();

                        updatePlayPauseButtons(true);

                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped finds the seek bar if needed, sets time and progress to zero, shows
                    // play, and blanks any title except the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if ((blinkHelper != null) && (currentTimeView != null)) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear any message other than "no track"
                        if ((statusText != null)
                            && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused shows play and starts the time blinking until the next state change
                    // stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek position
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title shows anything other than no_track. For
                // example, with the service stopped and the title still showing an old song name,
                // any new text yields an empty title.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else
                    // If playback was stopped, clear the text
                    if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (statusText.equals(getString(R.string.no_track)) == false)) {
                        nowPlayingText = "";
                    }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
                // Either track or playlist has changed
            } else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a null message leaves the title as it
                // is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Reconciles the cache records for every playlist item in the background and reports whether
     * any record changed, so onPostExecute redraws the list only then. With a connected service,
     * it also starts downloads for queued items when downloading is allowed, marks stale PLAYING
     * or STREAMING rows STOPPED, and copies the service's state to the current row. Without a
     * service, it only checks that cached files still exist. Each loop stops early once the task
     * is cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio173221 activity;
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean changed = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not the service's, an empty item is the comparison
                    // target, and playing being false already keeps every row out of the
                    // current-row branch.
                    AudioItem currentItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int nItems = activity.playlist.size();
                    for (int i = 0; (i < nItems) && (isCancelled() == false); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String playlistUrl = audioItem.uri;
                            boolean sameAsCurrent = audioItem.matches(currentItem);
                            boolean downloaded = activity.audioCacheService.isDownloaded(playlistUrl);
                            if (downloaded) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistUrl);
                                // A record marked cached stays so only while storage is available
                                // and its file still exists.
                                if (cacheItem.cached) {
                                    boolean validCache = (storageAvailable && activity.cachedFileExists(cacheItem.fileName));
                                    if (validCache == false) {
                                        activity.audioCacheService.setCached(playlistUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download becomes cached when its file is there
                                    // and storage is available; otherwise it goes back to NONE.
                                    boolean validCache = (storageAvailable && activity.cachedFileExists(cacheItem.fileName));
                                    if (validCache) {
                                        activity.audioCacheService.setCached(playlistUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are fetched only while downloading is allowed,
                                // and never for live streams.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable()) && (audioItem.type.isLiveStream() == false)) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING)
                                    || (state == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record that is not the service's
                                    // current item in this list is marked STOPPED.
                                    if ((playing == false) || (sameAsCurrent == false)) {
                                        activity.audioCacheService.setStatus(playlistUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row mirrors the service: STREAMING or PLAYING while it
                            // plays, PAUSED while it is paused, and any other service state leaves
                            // the record unchanged.
                            if ((playing) && (sameAsCurrent)) {
                                // Set cache item's state to match the current state of the AudioService
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState =
                                        (activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                                    activity.audioCacheService.setStatus(playlistUrl, newState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(playlistUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only file validity is checked; continue skips setting
                    // changed for records that are already right or are not cached at all.
                    int nItems = activity.playlist.size();
                    for (int i = 0; (i < nItems) && (isCancelled() == false); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String playlistUrl = audioItem.uri;
                            boolean downloaded = activity.audioCacheService.isDownloaded(playlistUrl);
                            if (downloaded) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistUrl);
                                if (cacheItem.cached) {
                                    boolean validCache = (storageAvailable && activity.cachedFileExists(cacheItem.fileName));
                                    if (validCache == false) {
                                        activity.audioCacheService.setCached(playlistUrl, false);
                                    } else {
                                        // Cache info is correct
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCache = (storageAvailable && activity.cachedFileExists(cacheItem.fileName));
                                    if (validCache) {
                                        activity.audioCacheService.setCached(playlistUrl, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUrl, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Not cached
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }
        @Override
        protected void onCancelled() {
        }
        @Override
        protected void onPostExecute(Boolean data) {
            // Redraws only when the task was not cancelled, something changed, and the list still
            // exists.
            if ((isCancelled() == false) && data && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    // -- end private classes

}
