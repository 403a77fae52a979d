/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * keeping the list, title, time display and play/pause buttons in step with it. onCreate either
 * builds the playlist directly from resource arrays or asks Radio173228_PlaylistManager to load or
 * expand it; in that case the result comes back as a local broadcast handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop saves the playlist, unbinds and unregisters them. The playlist field can be swapped
 * for the service's own instance, and a pending auto-play is consumed by whichever of
 * onServiceConnected or refreshList first sees both a playlist and a bound service. Row context
 * menus reach the cache service, ringtone settings (through a two-step permission flow kept in
 * pendingType and pendingPosition), sharing, and a track-info dialog filled by background tasks.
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
 * Acts as the click listener for the transport buttons wired in onCreate, and as the item-click
 * and context-menu listener for the AudioListAdapter that refreshList installs.
 */
public class Radio173228 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Each transport command is sent as an intent through startService, using the action strings
     * the bound service reports. Every branch except shuffle and repeat needs audioService to be
     * bound, because the intent's action and target class come from that instance.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            // The service is handed this playlist before PLAY so that TRACK_INDEX refers to it.
            // With no playlist the index sent is 0. Until the service is bound, the tap does
            // nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getAnalyticsEventName();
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
            // When this playlist is the one the service holds, the service moves to the previous
            // track. Otherwise only the local current index moves and the list is redrawn so the
            // highlighted row follows, without starting playback.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Mirrors the previous-track branch. The local fallback advances with
            // AdvanceMode.MANUAL, so the playlist's own rules for a manual skip decide the next
            // index.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // getPlaylistOrder checks the saved preference before the playlist's mode. Any order
            // other than SEQUENTIAL therefore switches to SEQUENTIAL, and SEQUENTIAL switches to
            // SHUFFLE.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap moves through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A
            // missing playlist or a null mode counts as OFF, so the first tap then selects
            // ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF: setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song) ); break;
                case ONE_TRACK: setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
                case ALL_TRACKS: setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    /**
     * The last text passed to setTrackTitle, kept even when the title view is absent. It is saved
     * in instance state, and the receivers compare it with the no_track string to decide whether
     * to blank the title.
     */
    private String statusText;

    // Current audio service, if it is running.
    private AudioService audioService;
    /**
     * Non-null only between onStart and onStop; the null check in onStart keeps the receiver from
     * being registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;


    /**
     * Checks for permission to write external storage and, if it is granted,
     * sets the given audio item as a sound with the given type.
     */
    private void setSoundWithPermission(int type, int position) {
        // The pending fields are written first because the rationale dialog and
        // onRequestPermissionsResult run later and read them. The type doubles as the permission
        // request code: 1 for ringtone, 2 for notification and 3 for alarm, and
        // onRequestPermissionsResult maps these back to RingtoneManager types.
        pendingType = type;
        pendingPosition = position;
        // Any result other than PERMISSION_GRANTED means storage access is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request waits for the dialog. OK requests the
            // permission with the pending type as request code; the other button or a cancel
            // clears both pending fields so that no later result acts on a stale row.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio173228.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingPosition = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Maps the request code to a RingtoneManager type. A type outside 1 to 3 sets nothing, yet
        // the pending fields are still cleared below.
        switch (type) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Called when permission to use external data storage is granted.
     * Set the given audio item as the selected sound with the given type.
     */
    private void setAsSound(int position, int type) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and for ringtones a phone. Each failure ends in a toast. The copy and the
        // setting itself are left to SetRingtoneService, which receives the item, the playlist
        // folder and the type.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;

            if (playlist != null) {
                // An out-of-range position leaves item null, which reaches the
                // could_not_get_selected_item toast rather than an exception.
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                    // Live streams cannot be set as sounds
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones can only be set with a phone
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a RingtoneManager type, so the alarm case is TYPE_ALARM (4), not the request code 3.
     * Any other value throws IllegalArgumentException.
     */
    private String getSoundName(int type) {
        // Called from setAsSound with the type already converted, so the request codes 1 to 3
        // never reach this switch.
        int resId;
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

    /**
     * Builds the share text. Example: title "Song", artist "Band", album blank, year "1999" gives
     * "Song (Band, 1999)", then a space and the URL when the item has one. With no title, only the
     * URL is used. A non-empty result is wrapped in the listening_to string; an empty one is
     * returned as "".
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean isNonBlankArtist = artist != null && artist.length() > 0;
                boolean isNonBlankAlbum = album != null && album.length() > 0;
                boolean isNonBlankYear = year != null && year.length() > 0;
                // Only non-blank parts go in the parentheses, joined by ", ". Example: artist
                // blank, album "Live", year blank gives "Song (Live)"; all three blank adds no
                // parentheses at all.
                if (isNonBlankArtist || isNonBlankAlbum || isNonBlankYear) {
                    songTitle += " (";
                    if (isNonBlankArtist) {
                        songTitle += artist;
                        if (isNonBlankAlbum) {
                            songTitle += ", " + album;
                            if (isNonBlankYear)
                                songTitle += ", " + year;
                        } else if (isNonBlankYear) {
                            songTitle += ", " + year;
                        }
                    } else if (isNonBlankAlbum) {
                        songTitle += album;
                        if (isNonBlankYear)
                            songTitle += ", " + year;
                    } else if (isNonBlankYear) {
                        songTitle += year;
                    }
                    songTitle += ")";
                }

                // Remote items always get their URI appended, so a shared station title carries
                // its stream address.
                if (item.isRemote()) {
                    if (songTitle.length() > 0)
                        songTitle += " ";
                    songTitle += item.uri;
                }
                nowPlayingText = songTitle;
            } else {
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        if (nowPlayingText.length() == 0)
            return "";
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Listens to AudioService broadcasts delivered through LocalBroadcastManager. Every broadcast
     * is ignored while the service plays a different playlist, so playback started from another
     * screen leaves this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only respond to these messages if we are the active app to be controlling audio
            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // valueOf requires the STATE extra to be the exact name of a PlaybackState
                // constant; any other string throws IllegalArgumentException.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(stateString);
                switch(playerState) {
                    // A new track is starting: the service's title is shown, the pause button
                    // appears, blinking stops and the progress is reset to 0:00 before the first
                    // position arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopping clears the title unless it already shows no_track, so a finished
                    // track does not stay on screen.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Pausing shows the play button and starts the blink timer, which toggles the
                    // time display until playing or stopping resumes.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so that per-row play indicators match the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songTitle = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                if (songTitle == null || songTitle.length() == 0) {
                    songTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        songTitle = "";
                }
                setTrackTitle(songTitle);
            } else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout holds the music_controls ViewStub that onCreate inflates with the radio
        // controls.
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles AudioCacheService records with files on disk and with what
     * the audio service is playing. owner must be set before execute, since doInBackground
     * dereferences it. It returns a Boolean telling onPostExecute whether the list needs
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask  {
        Radio173228 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = owner.playlist;
            boolean changed = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // When isStorageAvailable is false, fileCached comes out false for every item.
                // Cached flags are then cleared and DOWNLOADED records fall back to NONE.
                boolean cacheOnWifi = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is used as the
                    // comparison item in place of the service's current item.
                    boolean isActive = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            // For items the cache knows, the on-disk state wins. A cached flag
                            // without its file is cleared. A DOWNLOADED record gets the flag when
                            // the file exists and otherwise drops to NONE; both cases count as a
                            // change.
                            if (owner.audioCacheService.isDownloaded(filePath)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    boolean fileCached = cacheOnWifi && isCachedFile(owner, cacheItem.fileName);
                                    if (!fileCached) {
                                        owner.audioCacheService.setCached(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = cacheOnWifi && isCachedFile(owner, cacheItem.fileName);
                                    if (fileCached) {
                                        owner.audioCacheService.setCached(filePath, true);
                                    } else {
                                        owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // status comes from the CacheItem fetched above. QUEUED items
                                // start downloading when downloads are allowed, but only if
                                // downloadable and not live. A PLAYING or STREAMING record for
                                // anything other than the active current item is reset to STOPPED.
                                CacheItem.CacheState status = cacheItem.state;
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The active current item always gets its status from the service,
                            // whether or not it is downloaded: STREAMING or PLAYING while playing,
                            // PAUSED while paused, and unchanged otherwise.
                            if (isActive && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file reconciliation runs; no downloads
                    // are started and no playback status is written.
                    for (int i = 0, count = owner.playlist.size(); i < count; ++i) {
                        if (isCancelled())
                            break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.uri;
                            if (owner.audioCacheService.isDownloaded(filePath)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(filePath);
                                if (cacheItem.cached) {
                                    boolean fileCached = cacheOnWifi && isCachedFile(owner, cacheItem.fileName);
                                    if (!fileCached) {
                                        owner.audioCacheService.setCached(filePath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileCached = cacheOnWifi && isCachedFile(owner, cacheItem.fileName);
                                    if (fileCached) {
                                        owner.audioCacheService.setCached(filePath, true);
                                    } else {
                                        owner.audioCacheService.setStatus(filePath, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, for example one cancelled in onStop, does not touch the list even
            // if it found changes.
            Boolean changed = (Boolean)result;
            if (!this.isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop, so no pass outlives a visible screen.
     */
    private CacheSyncTask cacheCheckTask;
    private boolean cacheBound;
    /**
     * Stays null until cacheConnection connects. Each use either null-checks it or starts
     * AudioCacheService with an intent instead, as in context-menu groups 11, 12 and 19.
     */
    private AudioCacheService audioCacheService;
    private MetadataTask2 cacheObserver;

    // Connection to the audio service.
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrackAt completes. The binder carries the service
        // through serviceRef, and the UI is refreshed at once, restarting the blink if this
        // playlist is paused.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            // A service with no playlist is given this one without autostart. If it already holds
            // the same playlist, the activity adopts the service's instance, so both share one
            // current index and state, and the adapter is pointed at it. A different playlist is
            // left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: use the one held by the audio service.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index passed in the launch intent takes precedence over the plain
                // auto-play of track 0. Both flags are cleared so auto-play happens at most once.
                // As in refreshList, it starts only when the service is stopped, or paused on
                // another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is reset; audioService keeps its reference until onDestroy
            // clears it.
            audioBound = false;
        }
    };

    /**
     * Delivers AudioCacheService. Right after connecting, switchFile and then loadAndMerge are
     * called with the two cache file names, before any other use of the service here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173228_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears cacheObserver along with the bound flag when the service goes away.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * True only when the cache service is bound, the name is non-empty, and the path the service
     * builds for that name exists. CacheSyncTask passes CacheItem.fileName here, not the item URI.
     */
    static boolean isCachedFile(Radio173228 owner, String filePath) {
        return owner.audioCacheService != null &&
                filePath != null && filePath.length() > 0 &&
                new File(owner.audioCacheService.getFilePath(filePath)).exists();
    }

    // Toggles the visibility of the time display while blinking.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it. Starting from false, the first
            // tick hides the time and the second shows it again.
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
     * Forces the time back to VISIBLE so that a blink stopped halfway does not leave it hidden. If
     * the time view has not been looked up yet, nothing happens.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Looks the seek bar up again if needed, because onStop sets it to null.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Play and pause share one place: when both views are found, exactly one is visible. Example:
     * isPlaying true while the service plays another playlist gives false here, so the play button
     * shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Only show the pause button if this playlist is the one being played.
        isPlaying = isPlaying && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * audioBinding is set before bindService so that onStart does not bind twice while a bind is
     * in flight. onStop unbinds when either flag is set.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;

    // Settings for integrating audio files with the phone.
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled adds the Share row to the context menu (group 4); shareMenuEnabled keeps the
     * share action in the toolbar.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Receives SetRingtoneService results for RINGTONE_SET and ERROR; neither action changes the
     * UI here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Called after requesting permission to use external
     * storage, see if we have it now.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the ones set by setSoundWithPermission for ringtone,
        // notification and alarm.
        switch (requestCode) {
            // An empty grantResults array, as when the request is interrupted, is treated as a
            // denial, so nothing is set.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every request code, including codes passed on to
        // super.
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected boolean isDetailActivity() {return false;}
    private int toolbarColor;

    /**
     * A foreground of -1 means there is no swatch color, and the controls keep their background.
     * The background value goes to applyColor, which treats -1 as "take the color from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int foreground, int background) {
        if (foreground != -1) {
            toolbarColor = foreground;
            LinearLayout wrapper = (LinearLayout)findViewById(R.id.music_controls);
            if (wrapper != null) {
                wrapper.setBackgroundColor(toolbarColor);
            }
        }
        applyColor(background);
    }

    /**
     * Stays -1 until onCreate reads it from AppInfo; it is passed when building the app-name
     * fallback for share text.
     */
    int accentColor = -1;

    /**
     * -1 in either field means there is no pending sound request; onActivityResult resumes only
     * when both are set.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing several
     * toasts. Null or empty messages are ignored.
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

    private int themeColor = -536870913;
    private int altColor = -536870913;

    /**
     * With -1 the color comes from the theme named by the toolbar_theme attribute. If that
     * attribute is missing, themeColor keeps its previous value. The result tints the play, pause
     * and stop icons (SRC_IN keeps each icon's shape and replaces its color) and colors the title
     * and time text.
     */
    private void applyColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(resId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, resId));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        altColor = themeColor;
        int resFilterId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(resFilterId != 0) {
            altColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resFilterId), themeColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(themeColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(themeColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Intent request code to allow us to start writing permission activities.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Below Android 6.0 writing system settings needs no runtime grant, so the method returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Get Android 6.x to decide if we can write settings or not
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * OK opens the system screen that grants this package the right to write settings. The answer
     * comes back in onActivityResult, which re-checks canWriteSettings and then continues with
     * setSoundWithPermission using the stored pending values.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * The display rotation seen in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1 for none. It is read only on
     * a fresh create, so recreating the screen never replays it. Both auto-play fields are cleared
     * once used.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * The track-info dialog fields below are saved and restored across recreation, and
     * onPrepareDialog copies them into the dialog's views.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    View trackInfoView;
    /**
     * URI of the last live stream whose info came back empty. isNewUrl compares against it so the
     * same stream is not fetched again. It is volatile because task callbacks write it through
     * posted runnables.
     */
    volatile String lastBadHtml;

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    // The current playlist, stored here and possibly shared by the audio service.
    private Playlist playlist;
    /**
     * True when the playlist's resource arrays need expansion by the playlist manager. It decides
     * between an async load and a direct build in onCreate, saving in onStop, and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio173228_activity_title);
        // With View.NO_ID the inflated controls keep the id from their own layout. If inflation
        // yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub must be inflated before the button lookups below, because the play, pause and
        // stop buttons live in the inflated radio_controls layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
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
        // recyclerView is used without a null check, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        boolean gettingTrackInfo;
        // gettingTrackInfo becomes true when a saved track-info item exists, meaning a fetch was
        // still running when the state was saved.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is read only when there is no saved state, so a rotation does not
            // restart the chosen track.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launcher start gives true, a start from the notification gives false,
        // and a recreated screen gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Three paths: the manager is idle and the playlist expandable, so it is loaded
        // asynchronously; the manager is idle and the playlist plain, so it is built here from the
        // resource arrays and shown at once; or the manager is busy, so only the flags are
        // restored and the spinner shown, and the playlist arrives by broadcast.
        if (!Radio173228_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173228_track_types, R.array.Radio173228_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a track-info dialog was open or being fetched, 0 is passed as the age limit
                // instead of the usual value.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio173228/radio_playlist_620622_614544_173228";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Radio173228_track_files,
                        R.array.Radio173228_track_titles,
                        R.array.Radio173228_track_descriptions,
                        R.array.Radio173228_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistOrder();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio173228_track_types,
                        R.array.Radio173228_track_files);
            }
            if (Radio173228_PlaylistManager.isExpanding(this))
                showRefresh();
        }
        // The hardware volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display can be null; in that case lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        // Starts from the theme color; onToolbarSwatchReady may replace it later.
        applyColor(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1)
                    setSoundWithPermission(pendingType, pendingPosition);
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
            if (startProgressWhenReady)
                showRefresh();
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

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio173228_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio173228_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheCheckTask != null) {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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
        trackTitleView = null;
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null)
            seekBar.removeCallbacks(progressUpdater);
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Called when the activity is destroyed. Save the state in args.
     */
    @Override
    public void onSaveInstanceState(Bundle args) {
        // Keys match the ones onCreate reads back. The scroll offset is read from the live dialog
        // view, and only while the info dialog is showing.
        super.onSaveInstanceState(args);
        if (trackInfoItem != null)
            args.putParcelable("GettingTrackInfo", trackInfoItem);
        args.putString("LastBad7Html", lastBadHtml);
        args.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                args.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        args.putString("TrackInfoTitle", trackInfoTitle);
        args.putString("TrackInfoAlbum", trackInfoAlbum);
        args.putString("TrackInfoArtist", trackInfoArtist);
        args.putString("TrackInfoYear", trackInfoYear);
        args.putString("TrackInfoShoutcast", trackInfoShoutcast);
        args.putString("TrackInfoDescription", trackInfoDescription);

        args.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        args.putBoolean("NeedRefreshAction", needRefreshAction);
        args.putBoolean("PlaylistIsExpandable", playlistExpandable);
        args.putString("StatusText", statusText);
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE. This is a different file from getPreferences, which
     * stores listIndex, playerState and currentTrack.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
    }

    /**
     * statusText is stored even when the view is missing, so the text still reaches instance state
     * and the receivers' checks.
     */
    void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private TextView trackTitleView;

    void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Re-posts itself every 1000 ms while the service is playing and stops once it is not. A
     * position of -1 shows 0:00. It is posted on the seek bar when present, otherwise on the time
     * view, and onStop removes it from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater,1000);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater,1000);
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Created with the activity on the main thread; task callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();

    private MenuItem refreshItem;
    private boolean startProgressWhenReady;

    /**
     * Also clears startProgressWhenReady, so a menu created later will not start the spinner.
     */
    private void hideRefresh() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Called when a new playlist is loaded or expanded.
     * Tell the audio service to start using it.
     */
    private void syncPlaylist(Playlist longLivedPlaylist) {
        // Does nothing until the service is bound. When the service has no playlist, the block
        // below is skipped and the service still receives the new playlist at the end.
        if (audioService != null && longLivedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            // Only sync them if the audio service was playing something
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is the same logical playlist in a different
                // instance, the current track is carried over. The service playlist's index is
                // used only if its item matches the service's current item; otherwise the item is
                // looked up, then its URI. Example: the service is on X at index 4, the new list
                // has X at 2, so the index becomes 2.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(longLivedPlaylist)) {
                        // This is not the correct playlist
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // We can't rely on the index associated with the playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = longLivedPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                // Try again with just the stream URL
                                index = longLivedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) leaves the new playlist's current index as
                    // it was.
                    if (longLivedPlaylist.isValidIndex(index))
                        longLivedPlaylist.setCurrentIndex(index);
                }
                longLivedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(longLivedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Shows the current playlist in the list and starts any pending auto-play.
     */
    private void refreshList() {
        // The adapter is created once; later calls only swap its playlist. The scroll position
        // comes from listIndex written by savePosition.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173228));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }

        // Same one-time auto-play rule as onServiceConnected. If the service is not bound yet, the
        // flags stay set and onServiceConnected consumes them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !isPlaylistActive)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistActive))  {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private boolean blinkVisible = false;
    private boolean needRefreshAction;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173228_activity_title);
    }

    @Override
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }

    /**
     * Handles Radio173228_PlaylistManager results. LOADED and EXPANDED both replace the playlist
     * with repeat OFF and the saved order, sync it to the service and redraw the list. LOADED also
     * saves and refreshes the playback UI, while EXPANDED hides the spinner. NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed from the old playlist before it is replaced: true when the service is
                // bound and holds no playlist or the same one. The later isPlaylistActive() call
                // is the method, checked against the new playlist.
                boolean isPlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode resumeRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode resumePlaylistOrder = getPlaylistOrder();
                Playlist newPlaylist = Radio173228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = resumeRepeatMode;
                    playlist.shuffleMode = resumePlaylistOrder;

                    syncPlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlaylistActive) {
                        // If we are the active playlist, tell the audio service to start using it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaylistActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode resumeRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode resumePlaylistOrder = getPlaylistOrder();
                Playlist newPlaylist = Radio173228_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = resumeRepeatMode;
                    playlist.shuffleMode = resumePlaylistOrder;

                    syncPlaylist(playlist);
                    refreshList();

                    if (isPlaylistActive) {
                        // If we are the active playlist, tell the audio service to start using it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefresh();
            } else if ("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf needs the exact name of a PlaylistStatus constant. Only ERROR_EXPANDING
                // changes the UI, by hiding the spinner.
                String status = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch (error) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Remembers the row and opens the progress dialog. onPrepareDialog then starts the fetch
        // for trackInfoItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Writing system settings is checked first; the storage permission is checked
                // afterwards inside setSoundWithPermission.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(1, position);
                    else
                        requestWriteSettings(1, position);
                    return true;
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(2, position);
                    else
                        requestWriteSettings(2, position);
                    return true;
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        setSoundWithPermission(3, position);
                    else
                        requestWriteSettings(3, position);
                    return true;
                }
                return true;
            case 4:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            // An item with no title and no URI gets a text naming the app instead.
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                        return true;
                    }
                }
                return true;
            case 11:
                // Download, then play: a PLAY intent for the row is wrapped in a PendingIntent and
                // handed to the cache service as its autoplay action. It also carries the playlist
                // id, the manager prefix, the title if any, and a PendingIntent that reloads the
                // saved playlist file. Fresh IdGenerator request codes keep these PendingIntents
                // from replacing one another.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio173228_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        Intent loadIntent = Radio173228_PlaylistManager.createLoadIntent(this, "Radio173228_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            case 12:
                // Plain download without autoplay. The bound cache service is used when available,
                // otherwise AudioCacheService is started with a DOWNLOAD intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the tap does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrackAt(position);
                break;
            case 16:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 18:
                // For the current track the service position is reset as well as the cached
                // progress; for any other row only the cache record's progress goes to 0, and that
                // needs the cache service.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * The playlist is passed through a static reference set before the service starts; the manager
     * saves it to the JSON file and replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.action.SAVE", null, this, Radio173228_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173228_playlist.json");
        Radio173228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * True only when both exist and the service holds the same logical playlist, compared by
     * isSamePlaylist rather than by instance.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * maxAgeMillis is the maximum age, in milliseconds, of a saved playlist that may be loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.action.LOAD", null, this, Radio173228_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173228_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The built playlist only sets path, modes and owner; the resource array ids travel in the
     * intent, and the manager saves after expanding. The new list arrives as PLAYLIST_EXPANDED,
     * which hides the spinner shown here.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173228_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio173228/radio_playlist_620622_614544_173228";
        builder.expandMode = (Playlist.ExpandMode.AUTOMATIC);
        builder.shuffleMode = (getPlaylistOrder());
        builder.repeatMode = (Playlist.RepeatMode.OFF);
        builder.ownerClassName = (getClass().getName());
        Radio173228_PlaylistManager.setCurrentPlaylist(builder.build());            // Save a static reference to this playlist
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173228_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173228_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173228_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173228_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173228_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefresh();
    }

    /**
     * A saved preference wins, then the playlist's mode, then the service's, and SEQUENTIAL last.
     * valueOf throws if the saved string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getPrefs();
        String savedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null)
            order = Playlist.ShuffleMode.valueOf(savedOrder);
        if (order == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * The index is set on the playlist first. Playback starts only when the adapter exists and the
     * service is bound; otherwise only the highlighted index changes. trackTitleView is cleared so
     * that updatePlaybackUi, which refreshes the title only when that view is null, fetches the
     * new title.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the same PLAY intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Update the track title, time display and play/pause buttons depending on
     * the state of the playlist and the audio service.
     */
    private void updatePlaybackUi() {
        // Acts only when the service is bound and holds this playlist. Before posting, pending
        // progress updates are removed, so only one updater is ever queued.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.isActive()) {
                // If there is a current audio track, refresh the track info on the UI
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                // Refresh the time display on the UI
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // Update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private RecyclerView recyclerViewPlaceholderUnused;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Task listeners call this, and the dialog work is posted to the handler. In order, it closes
     * the progress dialog, fills the fields, resets the scroll and opens the info dialog. An empty
     * result records the URI in lastBadHtml, so asking again for the same live stream skips the
     * fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    updateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOWING_TRACK_INFO);
                    if (info == null || info == TrackInfo2.empty())
                        lastBadHtml = item.uri;
                }
            });
        }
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
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * The order is applied to both the local and the service playlist and persisted with commit,
     * which writes synchronously, so getPlaylistOrder reads it back at once.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode newOrder, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = newOrder;
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newOrder;
        }
        // Save a preferences file
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newOrder.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The repeat mode goes to the service through its setter, to the local playlist directly, and
     * into REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's state
     * name and current index, which needs playerState to be non-null.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Shows the refresh progress, or remembers to show it once the menu item exists.
     */
    private void showRefresh() {
        // Without a menu item yet, only startProgressWhenReady is set, and onCreateOptionsMenu
        // starts the spinner later.
        boolean needsStartProgress;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needsStartProgress = false;
        } else {
            needsStartProgress = true;
        }
        startProgressWhenReady = needsStartProgress;
    }

    /**
     * Every field is cleared first. Only the title, the status block and the description are
     * filled, so the artist, album and year sections of the dialog stay hidden. Example: item
     * title "Station" and song "Tune" give "Station", two line separators, then "Tune".
     */
    private void updateTrackInfo(AudioItem item, TrackInfo2 info) {
        trackInfoTitle = "";
        trackInfoShoutcast = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = "";
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle += separator + separator + info.getSongTitle();
            }
            // streamStatus 0 reads as offline and any other value as online, followed by the
            // listener, peak, maximum and bitrate lines.
            trackInfoShoutcast = (info.streamStatus != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons use the same listener, so callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE is
     * refused.
     */
    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    static final int SHOWING_TRACK_INFO = 2;
    static final int GETTING_TRACK_INFO = 3;

    TrackInfoTask infoTask;
    /**
     * A null URL counts as not new, and that item is shown with empty info.
     */
    private boolean isNewUrl(String url) {
        if (url == null)
            return false;
        return !url.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOWING_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            case GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(GETTING_TRACK_INFO);
                                }
                            }
                        });

                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo2.empty());
                        return;
                    }
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        MetadataTask assetTask = new MetadataTask(listener);
                        infoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path example: folder "radio" and URI "a.mp3" give
                            // "radio/a.mp3"; a null or empty folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask fileTask = new StreamInfoTask(listener);
                    infoTask = fileTask;
                    fileTask.execute(new String[]{item.uri});
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
            case SHOWING_TRACK_INFO:
                // Each section's heading, line and text are hidden when its value is empty. The
                // saved scroll offset is applied in a post so that it runs after layout.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Scroll to the last scrolled position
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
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
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isActive()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, songTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                handled = true;break;
        }
        if (handled)
            return true;
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

}
