/*
 * Shows a radio playlist as a scrolling list and drives a bound audio playback service from it.
 * The playlist is either built straight from resource arrays or loaded, expanded and saved by a
 * playlist manager service that reports back through local broadcasts. onStart binds the player
 * service and registers the receivers, and onStop undoes both. On connect, the activity's playlist
 * is reconciled with the service's and a requested track may start. Player broadcasts then drive
 * the buttons, time text and blinking timer, while track context-menu actions set sounds behind
 * permission prompts, share, download through the cache service, or fetch track info into dialogs.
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

public class Radio173202 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * One helper shared by every instance of this class; isParentReachable asks it with the key
     * "material" and this activity as context.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Lower-casing "Radio" and appending the suffix gives "radio_event" on every call.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the string-array resource activity_000_classes, so they
        // change with resources rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is answered by the shared static helper, not by any state of this instance.
        return parentChecker.isReachable(this, "material");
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
    protected String getActivityTitleForAnalytics() {
        // The same title resource is shown in the toolbar by onCreate, so analytics and the
        // visible title stay the same text.
        return getString(R.string.Radio173202_activity_title);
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
     * Set in onCreate and used by onStart and onStop to register and unregister the three
     * receivers; onCreate runs before onStart, so it is non-null there.
     */
    private LocalBroadcastManager localBroadcast = null;
    /**
     * Only replaced when onToolbarSwatchReady receives a window color other than -1; it then
     * becomes the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo, and the share fallback passes it
     * to AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * Kind of sound the user asked to set: 1 ringtone, 2 notification, 3 alarm, -1 none pending.
     * The value doubles as the runtime permission request code, so onRequestPermissionsResult can
     * tell the kinds apart.
     */
    private int permissionRequest = -1;
    /**
     * Track index that goes with permissionRequest. Both are kept across the write-settings screen
     * and the permission prompt, and both are reset to -1 together whenever a request ends.
     */
    private int permissionTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is created on first use and then reused by showToast, with only its text
     * changed each time.
     */
    private Toast toast = null;

    /**
     * Default colors are white with 0xdf alpha; applyToolbarTheme replaces them from the toolbar
     * theme or the swatch.
     */
    private int textColor = 0xdfffffff;
    private int altTextColor = 0xdfffffff;
    /**
     * Set true only in onServiceConnected; cleared by onServiceDisconnected and by onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop; together with serviceBound it keeps
     * onStart and playTrack from binding a second time.
     */
    private boolean serviceBinding = false;
    /**
     * These flags decide which context-menu entries exist and whether their actions run; only the
     * share flags start out true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing, and saved and
     * restored with the instance state.
     */
    private String statusText;
    /**
     * Toggled by each blinker tick so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is built, so it posts to the main thread; used to remove and show
     * dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Obtained from the binder in onServiceConnected; it stays set after onServiceDisconnected and
     * is cleared only in onDestroy, so serviceBound is the flag for whether the binding is live.
     */
    private AudioService audioService;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;

    /**
     * The activity's playlist; onServiceConnected may swap it for the service's own object when
     * both describe the same playlist, so that both sides then share one instance.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expanding by the playlist manager; it selects the load,
     * expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set only on a fresh launch that did not come from a notification; it starts track 0 once and
     * is then cleared.
     */
    private boolean startPlayback;
    private boolean retainingInstance;

    private int initialRotation = -1;
    /**
     * Track requested by the "AutoPlayTrack" intent extra, -1 for none. It wins over startPlayback
     * and is consumed once by whichever of onServiceConnected or setupTrackList first sees both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private MetadataTask2 pendingLoader;

    /**
     * Started when the player is paused on this playlist and stopped on preparing, playing,
     * stopped and in onStop; each tick flips the time text visibility.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The check matters because the time view is looked up lazily and may not exist yet.
            if (timeView != null) {
                // The visibility applied now is the one recorded by the previous tick, then the
                // flag is inverted, so ticks alternate visible and invisible.
                timeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Refreshes the elapsed-time display once a second while the service reports playing; it stops
     * by simply not posting itself again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            int progress;
            if (audioService != null) {
                // With a seek bar the runnable reposts through the bar, otherwise through the time
                // view; either way the delay is 1000 ms.
                if (progressBar != null) {
                    progress = audioService.getPosition();
                    // A position of -1 from the service means there is no position, so the text
                    // falls back to "0:00".
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        setTimeText(TimeFormatter.format(progress));
                    } else {
                        progressBar.setProgress(progress);
                        setTimeText("0:00");
                    }
                    // The repost happens only while playing, so pausing or stopping ends the loop
                    // after at most one more tick.
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                // setTimeText below looks up timeView first, so the repost through timeView has a
                // view to use when the layout contains one.
                progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    private TextView timeView;

    /**
     * Looks the view up on first use and caches it; the cache is never cleared, unlike titleView
     * and progressBar which onStop drops.
     */
    private void setTimeText(String value) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(value);
        }
    }

    private TextView titleView;

    /**
     * statusText is recorded before the view lookup, so the text survives for saving even when the
     * title view does not exist.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        // A null titleView also acts as a signal: syncPlaybackUi refreshes the title only while it
        // is null, and playTrack and onStop clear it to force that refresh.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Not looked up in onCreate; it is fetched only by the Stopped broadcast branch and dropped
     * again in onStop.
     */
    private SeekBar progressBar;

    /**
     * Binding callbacks for the player service; the connect callback is where the activity and
     * service agree on one playlist and where a requested auto-play is carried out.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, whose get may return null, hence
            // the null checks that follow.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is synced before any playlist swap, so it reflects whatever the service is
            // already doing.
            syncPlaybackUi();
            // A paused player on this playlist makes the time text blink at once, without waiting
            // for a state broadcast.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service has a non-empty playlist equal to ours, in which case
                // we adopt its object; it has none or an empty one, in which case it gets ours; or
                // it holds a different non-empty playlist, which is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object means index and state changes made by the
                        // service are seen by this activity and its adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the same object so the list shows the
                        // service's current track.
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Example: the service is paused on another playlist, so playingThis is false and
                // mayStart is true; if it is paused on this playlist, mayStart is false and a
                // paused track here is not restarted.
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && !playingThis);
                // An explicit track request wins over the plain start flag, and both flags are
                // cleared even when the service was busy and nothing started.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                    return;
                }
                if (startPlayback) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService still points at the old service object until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Makes trackNum current in our playlist, then asks the service to play it by a start intent
     * carrying the index. Nothing is sent unless the adapter has an item at that position and a
     * service reference exists.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        // trackList is set in onCreate before any click can reach here, so getAdapter is called on
        // a real view.
        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackNum) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play action name and class come from the service object itself rather than
            // constants.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackNum);
            startService(intent);
            // Clearing titleView makes the next syncPlaybackUi re-read the now-playing text from
            // the service.
            titleView = null;
            // audioService can be non-null while unbound, for example after onServiceDisconnected;
            // the same intent is then used to bind again, and the connect callback does the UI
            // sync.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                playing = true;
            }
        }
        // Buttons are looked up on first need, and a layout without them is tolerated.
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

    private AudioCacheService cacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set and cleared only by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Callbacks for the cache service binding; when connected, cache lookups, downloads and
     * deletes go straight to the service instead of through start intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Both calls run on every connect, switchFile first and loadAndMerge second.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio173202_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    private CacheSyncTask cacheTask;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped before playTrack can
     * use them as an index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores its action in the group id and the track position in the item id;
     * onContextItemSelected decodes both. Nothing is added when the position is outside the
     * playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The info entry (group 6) is offered only when the item exists; otherwise the
                // header falls back to a generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, checked by hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index, then runs that
     * action; handled actions return true, unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent share;
        String message;
        AudioItem currentPlaylistItem;
        int index = item.getItemId();
        // An item id of -1 has no track index, so the item belongs to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        boolean progressReset = false;
        PendingIntent playIntent;
        // Group ids are the ones given to the context menu items
        switch (groupId) {
            case 6:
                // pendingTrack must be set before showDialog, because onPrepareDialog reads it to
                // start the lookup for that track.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1:
                if (ringtoneEnabled) {
                    // When system settings may already be written, the flow goes straight to the
                    // storage-permission step; otherwise the user is first sent to the
                    // write-settings screen, which resumes through onActivityResult.
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // describeTrack already wraps its text in listening_to; the app-name
                            // fallback is used only when the item has neither title nor uri.
                            message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The share intent is started only when a message was built; the error cases
                    // show a toast instead.
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            case 11:
                // download the track, then play it
                if (playlist != null) {
                    currentPlaylistItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams are downloaded; others
                    // fall through silently.
                    if (currentPlaylistItem != null && currentPlaylistItem.isDownloadable() && !currentPlaylistItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents with equal intents and the same request code would be
                        // merged by the system.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentPlaylistItem.title;
                        // This intent is what the cache service fires after the download ends; it
                        // carries everything the player needs to rebuild the playlist and play
                        // this track without the activity.
                        Intent actionIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                        actionIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
                        actionIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            actionIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        actionIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173202_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            actionIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }
                        // A nested PendingIntent lets the receiver reload the saved playlist file
                        // through the playlist manager before playing.
                        Intent loadIntent = Radio173202_PlaylistManager.createLoadIntent(this, "Radio173202_playlist.json");
                        actionIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        playIntent = PendingIntent.getService(this, requestId, actionIntent, 0);
                        if (playIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD start intent carries the same uri, an autoplay
                            // flag and the play intent.
                            if (cacheService != null) {
                                cacheService.startDownload(currentPlaylistItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", currentPlaylistItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download the track
                if (playlist != null) {
                    currentPlaylistItem = playlist.getItem(index);
                    // Same filter as the download-and-play case, but without any play intent and
                    // with autoplay set to false.
                    if (currentPlaylistItem != null && currentPlaylistItem.isDownloadable() && !currentPlaylistItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(currentPlaylistItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", currentPlaylistItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // cancel the download
                if (playlist != null && cacheService != null) {
                    currentPlaylistItem = playlist.getItem(index);
                    if (currentPlaylistItem != null) {
                        cacheService.cancelDownload(currentPlaylistItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                // stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case 18:
                // reset the track's position
                if (audioService != null && playlist != null) {
                    // For the track the service is on, both the live position and the stored cache
                    // progress are reset; for any other track only the stored progress, and only
                    // when the cache service is bound.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        progressReset = true;
                    }
                    // The list is redrawn only when some progress was actually reset.
                    if (progressReset) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // delete the cached file
                if (playlist != null) {
                    currentPlaylistItem = playlist.getItem(index);
                    if (currentPlaylistItem != null) {
                        // Deletion goes to the bound service when there is one, otherwise through
                        // a DELETE start intent with the same uri.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(currentPlaylistItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", currentPlaylistItem.uri);
                            startService(deleteIntent);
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
     * True whenever the service holds a playlist that isSamePlaylist with ours, whether or not
     * anything is currently playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Example: if lastBadHtml holds uri X from a lookup that gave empty info, isNewHtml(X) is
     * false and the stream is not queried again; a null uri is never new.
     */
    private boolean isNewHtml(String newHtml) {
        return ((newHtml != null) && !newHtml.equals(lastBadHtml));
    }

    /**
     * Does nothing unless the service is on this playlist. For an active player it shows elapsed
     * time and restarts the one-second ticker; otherwise it shows "0:00". It then sets the play or
     * pause button.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.isActive()) {
                // The title is re-read only when the cached title view has been dropped, so a
                // title set by broadcasts is not overwritten on every sync.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setTimeText(TimeFormatter.format(progress));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && (timeView != null)) {
                    // Removing first keeps a single ticker running, even when this method is
                    // called repeatedly.
                    timeView.removeCallbacks(progressRunnable);
                    timeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands newPlaylist to the service while carrying over the service's current track and player
     * state. If the service holds an unrelated playlist, it keeps it and the method returns early.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist lastPlaylist = audioService.getPlaylist();
            if (lastPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals ours no index work is needed, and only the
                // player state is carried over.
                if (!lastPlaylist.isEqualTo(playlist)) {
                    if (!lastPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when the item at it is the item the
                    // service reports as current; otherwise the current item is searched in the
                    // new list, first as an item and then by uri.
                    int index = lastPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(lastPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null) {
                            index = newPlaylist.indexOf(lastItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(lastItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied whenever the service had a playlist, so the new list shows
                // playing, paused or stopped correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks the playlist manager to expand the track resources into a playlist and save it to the
     * JSON file; the result arrives as PLAYLIST_EXPANDED or ERROR. The builder's playlist is
     * registered as current before the intent is sent, and the refresh item is switched to its
     * progress view.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173202_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio173202/radio_playlist_620622_614544_173202";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode is taken from the existing playlist or service, so re-expanding keeps
        // the user's choice, while repeat always restarts as OFF.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio173202_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173202_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173202_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173202_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173202_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173202_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * A tint of -1 means derive the text color from the toolbar theme's control color; if the
     * theme is missing, the previous textColor stays. Any other tint is used as given.
     */
    private void applyToolbarTheme(int tint) {
        if (tint == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                tint = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = tint;
            }
        } else {
            this.textColor = tint;
        }
        // altTextColor falls back to textColor and becomes the theme accent only when a toolbar
        // theme is set.
        this.altTextColor = this.textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.altTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN replaces the icon's colors with textColor while keeping its shape, so the
            // icons match the text.
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.textColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, because
     * the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.action.SAVE", null, this, Radio173202_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173202_playlist.json");
        Radio173202_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the list scroll position, the player state and the current track in this activity's
     * own preferences; setupTrackList reads listIndex back.
     */
    private void saveListState() {
        LinearLayoutManager listLayoutManager;
        int listIndex;
        listLayoutManager = this.layoutManager;
        if (listLayoutManager != null) {
            listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example one tall row bigger than the screen,
            // so 0 is stored instead.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Both buttons share one listener, which tells them apart through its which argument;
     * dismissing without a button goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages are ignored, so callers can pass null to mean no toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Records the pending sound request, then asks whether to open the system write-settings
     * screen. Request code 50 brings the user back to onActivityResult, which continues the
     * request. Declining or cancelling clears the pending state.
     */
    private void requestWriteSettingsPermission(final int permissionRequest, int trackIndex) {
        this.permissionRequest = permissionRequest;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The order of case labels has no effect in a Java switch; any button other than
                // positive clears the request.
                switch (which) {
                    default:
                        Radio173202.this.permissionRequest = -1;
                        permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio173202.this.permissionRequest = -1;
                        permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The uri names this app's package so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio173202.this.permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Checks in order: shared storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio. Only then is the item handed to SetRingtoneService
     * with the playlist folder and the type; each failed check shows its own toast.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23) writing system settings needs no runtime grant, so the check
        // passes.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; a phone type of PHONE_TYPE_NONE,
        // as on Wi-Fi-only devices, counts as absent.
        return (telephonyManager == null) ? true : (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Second step of setting a sound: makes sure storage may be written. The pending fields are
     * stored first so the permission callbacks know which track and kind to use; when the
     * permission is already granted, the sound is set at once and the pending state is cleared.
     */
    private void applyRingtoneWithPermission(final int permissionRequest, int trackIndex) {
        this.permissionRequest = permissionRequest;
        this.permissionTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int result = ContextCompat.checkSelfPermission(this, permission);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and the
            // request is sent only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                Radio173202.this.permissionRequest = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio173202.this.permissionRequest = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is used here, and it still holds the argument stored
                                // at the top unless a later request has replaced it.
                                ActivityCompat.requestPermissions(Radio173202.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio173202.this.permissionRequest);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio173202.this.permissionRequest = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                // The request code is 1, 2 or 3, so onRequestPermissionsResult can map it back to
                // a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
            }
        } else {
            switch (permissionRequest) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.permissionRequest = -1;
            this.permissionTrackIndex = -1;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored; the permission is checked directly, because that settings
        // screen sets no result. Both pending fields must still be set to continue.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrackIndex != -1) {
                    applyRingtoneWithPermission(permissionRequest, permissionTrackIndex);
                }
            } else {
                permissionRequest = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound kinds from applyRingtoneWithPermission. An empty
     * grantResults array counts as denied. The pending fields are cleared after every result,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The refresh action item, expanded into its progress view while the playlist is expanding;
     * null until the menu is built, or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed, so
     * onCreateOptionsMenu can apply it.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the menu; set true only for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * When the menu is not yet built the request is kept in progressPending, and
     * onCreateOptionsMenu expands the item later.
     */
    private void updateRefreshItem() {
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    /**
     * progressPending is cleared even when there is no menu item yet, so a later menu build does
     * not show stale progress.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Attaches the playlist to the list, creating the adapter on the first call and repointing it
     * after that, then restores the saved scroll position. If the service is already there, it
     * runs the same one-shot auto-play as onServiceConnected.
     */
    private void setupTrackList() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173202));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playingThis;
            // Example: autoPlayTrack 4 with a stopped service plays track 4; with the service
            // playing, nothing starts, yet both flags are cleared so the request is not retried.
            if (autoPlayTrack >= 0) {
                playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayback = false;
            } else if (startPlayback) {
                playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrack(0);
                }
                startPlayback = false;
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file, telling it the oldest age in
     * milliseconds to accept; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * 86400000 ms is 24 hours.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.action.LOAD", null, this, Radio173202_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173202_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Precedence is our playlist's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named preferences file, separate from the per-activity file that saveListState uses; it
     * holds the shuffle and repeat choices.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", followed by a space and the uri when the item has a public uri. With no title, only
     * the uri is used. The result is wrapped in the listening_to string, or empty when there is
     * nothing to describe.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: no artist, album "B" and year "2001" give "Song (B, 2001)"; with none
                // of the three, only the title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                // Remote items get their uri appended after a space so the share text points to
                // the stream.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title, only a non-empty uri is used; with neither, the result is
                // empty.
                title = item.uri;
                if (title != null) {
                    if (title.length() > 0) {
                        description = item.uri;
                    }
                }
            }
        }
        // The wrapping happens here, so callers receive either a full listening_to sentence or an
        // empty string.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int textColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service; previous and next go
     * to the service only when it is on this playlist, otherwise they move our selection locally;
     * the indicators toggle shuffle or cycle repeat.
     */
    @Override
    public void onClick(View view) {
        int viewId;
        if (view != null) {
            viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at our playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                // playlist or mode counts as OFF, so the first tap gives ONE_TRACK.
                switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, which may be the same object, saves
     * its enum name under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist audioPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, so renaming a ShuffleMode constant would orphan saved
                // values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, while our playlist's field is set directly;
     * the name is saved under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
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
     * Receives the player's local broadcasts and turns them into UI changes. Every broadcast is
     * ignored unless the service is on this playlist. State changes also redraw the list so row
     * states stay current.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // The state extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the pause button at once, stops any blinking and resets the
                    // shown progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is looked up here because no other path fetches it.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no-track text, so that
                        // text is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused leaves the elapsed time in place and starts it blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (progressBar != null) {
                    // A missing position extra counts as 0; the bar is updated only when it has
                    // been looked up.
                    position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes the no-track string. A non-empty text that
                // arrives while stopped is replaced by "" unless the title currently shows
                // no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title slot; a missing message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Handles the playlist manager's results: adopts a loaded or expanded playlist, falls back to
     * expanding when loading fails, and hides refresh progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean replacePlaying;
            Playlist loadedPlaylist;
            if ("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before our playlist is replaced: true when the service has no playlist
                // or holds our old one, so the new object may take its place.
                replacePlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode;
                // The mode is read before the playlist is replaced, so the loaded list keeps the
                // user's shuffle choice instead of the file's.
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio173202_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current track and state are carried over first, then the list
                    // is rebuilt and the file saved.
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    savePlaylist();
                    // replacePlaying is true only with a non-null audioService, so this call has a
                    // service to use.
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is built again from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, except the file is not saved here, since
                // expandPlaylist asks the manager to save after expanding.
                replacePlaying = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode;
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio173202_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    if (replacePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshItem();
            } else if (!"com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Loading and saving errors need no change here; only an expanding error ends the
                // refresh progress.
                String stateText = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * what the service is playing. doInBackground returns whether any record changed, and
     * onPostExecute redraws the list only then, unless cancelled. onStop cancels it through
     * cacheTask.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable, downloadAllowed;
                storageAvailable = NetworkState.isStorageAvailable();
                downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    int size;
                    boolean isCurrentPlaylist;
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service is on another playlist, so no
                    // item here is treated as the current track.
                    AudioItem playingItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    size = playlist.size();
                    // The loop checks for cancellation before each item, so a cancel stops it
                    // between tracks.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(playingItem);
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A record marked cached whose file is gone, or storage
                                // unavailable, loses its cached mark.
                                if (cacheItem.cached) {
                                    boolean stillCached;
                                    stillCached = (storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!stillCached) {
                                        cacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                        cacheService.setCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are started only while downloads are allowed,
                                // and only for downloadable items that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left PLAYING or STREAMING for a track the service
                                    // is not on is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current track's record follows the service, even for tracks
                            // never downloaded: STREAMING or PLAYING while playing, PAUSED while
                            // paused.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int size = playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean stillCached;
                                    stillCached = (storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists());
                                    if (!stillCached) {
                                        cacheService.setCached(uri, false);
                                        dirty = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (storageAvailable && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(cacheService.getFilePath(cacheItem.fileName))).exists()) {
                                            cacheService.setCached(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // A cancelled task leaves the list alone even when records changed.
            if (!this.isCancelled() && dirty.booleanValue() && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the options menu. Items not handled here, including repeat items when there is no
     * playlist, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled left false hands the item to the superclass.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop is reported handled even when there is no service to stop.
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                handled = true;
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                handled = true;
                String message = "";
                // While the player is active, the share text comes from the service's now-playing
                // text, with the remote uri appended. Otherwise it describes our playlist's
                // current track.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }
                // Example: with nothing playing and no current track, the message names the app
                // instead.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }
        return handled;
    }

    /**
     * The track whose info is being fetched. It is set before the progress dialog is shown, read
     * in onPrepareDialog, cleared when the lookup ends or is cancelled, and kept across recreation
     * in the saved state.
     */
    private AudioItem pendingTrack;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads back.
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);  // possibly null
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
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
        // Saving progressPending and needRefresh lets the recreated menu show the same refresh
        // state.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being carried across a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the radio options menu, pins the share action to the toolbar with its icon, and
     * keeps refresh only when needRefresh is set. A progress request made before the menu existed
     * is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater, the menu and false, and its result is
        // returned.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position and current track survive leaving the
        // screen.
        saveListState();
        retainingInstance = false;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed from the manager's last status:
     * EXPANDED re-expands, and SAVED reloads the file with a 24-hour age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio173202_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the player service unless a bind is already done or pending, and registers each
     * receiver once; onStop reverses all of it. The last sync has no effect until the service
     * connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 3 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when the manager is not already saving it.
        if (playlistExpandable && !Radio173202_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A completed or pending bind is undone here. serviceBinding is reset with it.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (blinker != null) {
            blinker.stop();
        }
        // The time text is left visible and its ticker stopped, so a blink or tick cannot run
        // while stopped.
        if (timeView != null) {
            timeView.setVisibility(View.VISIBLE);
            timeView.removeCallbacks(progressRunnable);
        }
        // Dropping these cached views makes the next start look them up again and refresh the
        // title.
        titleView = null;
        progressBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // A running track-info lookup is cancelled, so its callback does not try to show a dialog
        // for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved dialog state, reads the launch extras, then starts loading, or builds the playlist.
     * localBroadcast is set first because onStart needs it to register receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173202_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);     // make sure id stays the same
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
        // trackList is dereferenced without a check here and in later methods, so the audio_main
        // layout must contain the recycler.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean gettingTrackInfo;

        // gettingTrackInfo ends up true when the info dialog was showing or a lookup was in
        // progress.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent;
        boolean fromNotification = false;
        if ((intent = getIntent()) != null) {
            // The auto-play extra is read only on first creation, so a rotation does not play the
            // track again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a first launch from a notification leaves startPlayback false, so the current
        // playback is not restarted at track 0.
        startPlayback = (savedInstanceState == null && !fromNotification);

        // When the manager is already loading, its broadcast will deliver the playlist, so no
        // second load is started.
        if (!Radio173202_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173202_track_types, R.array.Radio173202_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean isFresh = !showingTrackInfo && !gettingTrackInfo;
                long maxAge;
                // Normally a saved file up to 24 hours old is accepted; with a track-info dialog
                // showing or pending the age limit is 0.
                if (isFresh) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built directly from the four resource
                // arrays and attached at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio173202/radio_playlist_620622_614544_173202";
                builder = builder.fromResources(this, R.array.Radio173202_track_files, R.array.Radio173202_track_titles, R.array.Radio173202_track_descriptions, R.array.Radio173202_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                setupTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start during a load both flags are computed here; after recreation
                // their restored values stand.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio173202_track_types, R.array.Radio173202_track_files);
            }
            if (Radio173202_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 makes the toolbar text color come from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * Ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Uri of the last stream whose lookup gave empty info, or the reason text from a download
     * error. It is volatile because listener callbacks may write it from another thread.
     */
    private volatile String lastBadHtml;
    private TrackInfoTask trackInfoTask;

    /**
     * Filled before DIALOG_TRACK_INFO is shown, read by onPrepareDialog, and saved with the
     * instance state; showingTrackInfo is cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(Radio173202.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio173202.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next request builds a new one; with no task running, cancelling changes nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the fields, hiding its heading, rule and text
     * when empty. For the progress dialog, starts the lookup for pendingTrack, or removes the
     * dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                View albumHeading, albumLine, artistHeading, artistLine, yearHeading, yearLine, shoutcastHeading, shoutcastLine, descriptionHeading, descriptionLine;
                TextView titleText, albumText, artistText, yearText, shoutcastText, descriptionText;
                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = trackInfoTitle;
                    // An empty title is replaced by the track_has_no_title string rather than left
                    // blank.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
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
                }
                descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the description's
                            // height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // Live streams are queried with StreamInfoTask2 unless their uri is the one that
                // last gave empty info; in that case the empty info is shown without a query.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                showTrackInfo(track, trackInfo);
                            }
                        };
                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                this.pendingTrack = track;
                // Non-live tracks use a listener that also handles errors by dropping the pending
                // state and removing the progress dialog.
                TrackInfoTask.ErrorListener callback = new TrackInfoTask.ErrorListener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        showTrackInfo(track, trackInfo);
                    }

                    @Override
                    public void onError(MetadataException exception) {
                        trackInfoTask = null;
                        Radio173202.this.pendingTrack = null;
                        if (handler != null) {
                            // removeDialog is posted through the handler, so it runs on the main
                            // thread whichever thread reports the error.
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                // local asset tracks are read from the APK, others are fetched by uri
                if (track.isAsset()) {
                    MetadataTask task = new MetadataTask(callback);
                    trackInfoTask = task;
                    try {
                        String filePath = track.uri;
                        String audioFolder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3" as is.
                        String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + filePath : filePath;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                // Tracks that are not assets are looked up by uri.
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{track.uri});
                return;
            }
            // With no pending track, for example after it was cleared, the progress dialog is
            // simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ends a stream lookup: clears the pending state, then on the main thread replaces the
     * progress dialog with the info dialog. A null or empty result records the uri in lastBadHtml
     * so the next request skips the query.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastText;
                    // TrackInfo2.empty() is compared by identity, so only that exact object counts
                    // as no info.
                    if (info != null && info != TrackInfo2.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item "Jazz FM" with song "Tune" gives the title "Jazz FM", two
                        // line separators, then "Tune"; with no song title only "Jazz FM".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The stream block has five lines: online when streamStatus is non-zero,
                        // otherwise offline; then current and unique listeners, peak, maximum and
                        // bitrate.
                        shoutcastText = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Stream lookups carry no tag data, so artist, album and year are emptied and
                    // their sections hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    if (info == null || info == TrackInfo2.empty()) {
                        lastBadHtml = audioItem.uri;
                    }
                }
            });
        }
    }

    /** The lookup is over: no task or item is pending any more. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** The info dialog opens scrolled to its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /** Drops the info dialog, so the next showDialog() builds its views from the fields. */
    void refreshTrackInfoViews() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Listener for stream lookups that keeps an owner and an item, so it can pass results back
     * without being an inner class.
     */
    static final class Radio173202DownloadListener implements StreamInfoTask2.DownloadListener {

        /**
         * Reference to the parent Radio173202 object.
         */
        final Radio173202 owner;

        /**
         * Reference to the AudioItem this listener belongs to.
         */
        final AudioItem item;

        Radio173202DownloadListener(Radio173202 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onError(String reason, int reasonCode) {
            // Reason codes -3 and -1 store the reason in lastBadHtml; other codes are ignored.
            switch (reasonCode) {
            case -3:
            case -1:
                owner.lastBadHtml = reason;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 info) {
            // Results go through showTrackInfo, which moves the dialog work onto the main thread.
            owner.showTrackInfo(item, info);
        }

    }

    /**
     * Listener for tag lookups: copies artist, album and year from the result into the owner's
     * fields, or empty strings when the result is null, then shows the info dialog.
     */
    static final class Radio173202TrackInfoListener implements TrackInfoListener {

        /**
         * Reference to the parent Radio173202 object.
         */
        final Radio173202 owner;

        /**
         * Reference to the item whose info will be shown.
         */
        final AudioItem item;

        Radio173202TrackInfoListener(Radio173202 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog goes first, then the pending state, so a later request starts
            // clean.
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.clearTrackInfo();
            owner.trackInfoTitle = item.title;
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }

            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // The old info dialog is dropped so showDialog builds it again from the new fields,
            // opened at the top by prepareTrackInfoDialog.
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Shows the info dialog with only the item's title and description, all tag and stream fields
     * blank, after removing the progress dialog.
     */
    static final class Radio173202ShowInfoRunnable implements Runnable {

        /**
         * Reference to the parent Radio173202 object.
         */
        final Radio173202 owner;

        /**
         * Reference to the item whose info will be shown.
         */
        final AudioItem item;

        Radio173202ShowInfoRunnable(Radio173202 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            owner.clearTrackInfo();
            owner.prepareTrackInfoDialog();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;

            // This matches the listener's sequence, except prepareTrackInfoDialog runs before the fields are set.
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.showDialog(DIALOG_TRACK_INFO);
        }

    }

    /**
     * Removes the progress dialog and tells the user with a long toast that the track info could
     * not be fetched.
     */
    static final class Radio173202ErrorRunnable implements Runnable {

        /**
         * Reference to the parent Radio173202 object.
         */
        final Radio173202 owner;

        Radio173202ErrorRunnable(Radio173202 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
            android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
        }

    }
}
