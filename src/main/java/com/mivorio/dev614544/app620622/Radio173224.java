/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService.
 * onCreate builds the playlist straight from resource arrays, or asks Radio173224_PlaylistManager
 * to load or expand it; that service replies with local broadcasts that PlaylistManagerReceiver
 * turns into a new audioPlaylist. onStart binds the audio service and registers three local
 * receivers, and onStop saves, unbinds and unregisters them, so the fields audioService,
 * serviceBound and the receivers are only meaningful between those two calls. Buttons, menus and
 * list rows send play, pause, stop, previous and next intents to the service. Setting a track as
 * ringtone runs a permission chain that keeps its target in pendingRequestType and
 * pendingTrackIndex. Track info runs through progress dialog 3, which starts a fetch task, and
 * info dialog 2, which is filled from the trackInfo fields.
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
 * Activity which plays the tracks of a radio playlist.
 */
public class Radio173224 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Flag which is not read anywhere in this activity
     */
    private static boolean sFirstStart = true;

    /**
     * Checks whether the parent activity is reachable
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * The current playlist.
     */
    private Playlist audioPlaylist;

    /**
     * The value -1 means the color has not been read yet; onCreate replaces it with
     * AppInfo.getAccentColor, and it is then handed to AppInfo.getAppName when the share text
     * falls back to the app name.
     */
    int accentColor = -1; // accent color, passed to AppInfo.getAppName

    /**
     * The pending request type (1 = ringtone, 2 = notification sound, 3 = alarm sound) while waiting for a permission
     */
    private int pendingRequestType = -1;

    /**
     * The track to set as the ringtone, notification sound, or alarm sound after the permission has been granted
     */
    private int pendingTrackIndex = -1;

    /*
     * Progress spinner section
     */
    /**
     * The refresh menu item
     */
    private MenuItem refreshItem;

    /**
     * If true, the activity should start the refresh progress after the action has been realized
     */
    private boolean startProgressWhenActionReady;

    /**
     * True if a menu refresh item exists
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is displayed
     */
    boolean showingTrackInfo;

    /**
     * Metadata task, cleared when the caching service disconnects
     */
    private MetadataTask2 metadataTask;

    /**
     * The SeekBar displaying the playback position
     */
    private SeekBar seekBar;

    /**
     * The TextView displaying the playback elapsed time
     */
    private TextView timeText;

    /**
     * The TextView displaying the name of the playing radio stream
     */
    private TextView trackTitleText;

    /**
     * The Play button
     */
    private ImageButton playButton;

    /**
     * The Pause button
     */
    private ImageButton pauseButton;

    /**
     * The Stop button
     */
    private ImageButton stopButton;

    /**
     * The Toast used to display feedback to the user
     */
    private Toast toast = null;

    /**
     * The color of the playback controls
     */
    private int controlColor = -536870913;

    /**
     * The highlight color derived from the control color
     */
    private int highlightColor = -536870913;

    /**
     * True if the service has been bound
     */
    private boolean serviceBound = false;

    /**
     * True while a bind operation is in progress
     */
    private boolean serviceBinding = false;

    /**
     * If not null, this is the bound audio service
     */
    private AudioService audioService;

    /**
     * The receiver for the AudioService broadcasts
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True if the caching service has been bound
     */
    private boolean cacheServiceBound;

    /**
     * If not null, this is the bound caching service
     */
    private AudioCacheService cacheService;

    /**
     * The receiver for the SetRingtoneService broadcast
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The receiver for the PlaylistManagerService broadcast
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The local broadcast manager, used to register the receivers
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * True if tracks can be set as the ringtone
     */
    private boolean ringtoneEnabled = false;

    /**
     * True if tracks can be set as the notification sound
     */
    private boolean notificationSoundEnabled = false;

    /**
     * True if tracks can be set as the alarm sound
     */
    private boolean alarmSoundEnabled = false;

    /**
     * True if the context menu offers sharing a track
     */
    private boolean shareTrackEnabled = true;

    /**
     * True if the share menu item should be displayed
     */
    private boolean shareEnabled = true;

    /**
     * Toggled by the blinker to show or hide the elapsed time
     */
    private boolean blinkVisible = false;

    /**
     * The toolbar color
     */
    private int toolbarColor;

    /**
     * Handler used to post work to the UI thread
     */
    private final Handler handler = new Handler();

    /**
     * The initial screen rotation
     */
    private int initialRotation = -1;

    /**
     * True while a non-configuration instance is being retained
     */
    private boolean retainingInstance;

    /**
     * The task to get metadata for the track info display
     */
    TrackInfoTask trackInfoTask;

    /**
     * The track being set up for display in the track info dialog
     */
    AudioItem trackInfoItem;

    /**
     * Track info title
     */
    String trackInfoTitle;

    /**
     * Track info album title
     */
    String trackInfoAlbum;

    /**
     * Track info artist
     */
    String trackInfoArtist;

    /**
     * Track info release year
     */
    String trackInfoYear;

    /**
     * Shoutcast info
     */
    String trackInfoShoutcast;

    /**
     * Track description
     */
    String trackInfoDescription;

    /**
     * The last stream info which could not be read
     */
    volatile String lastBadHtml;

    /**
     * True if the playlist is expandable
     */
    private boolean playlistIsExpandable;

    /**
     * True if an item should be automatically played
     */
    private boolean autoPlay;

    /**
     * Index of the track to autoplay
     */
    private int autoPlayTrack = -1;

    /**
     * The track info dialog
     */
    private View trackInfoView;

    /**
     * The view scroll position in the track info dialog
     */
    int trackInfoScrollY;

    /**
     * This activity's LayoutManager
     */
    protected LinearLayoutManager layoutManager;

    /**
     * This activity's main view, a RecyclerView
     */
    protected RecyclerView recyclerView;

    /**
     * The player type read from the podcast preferences
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The task which syncs the cache states of the playlist
     */
    private CacheSyncTask cacheTask;

    /**
     * The text shown in the track title view
     */
    private String statusText;

    /**
     * The ServiceConnection used for binding / unbinding from AudioService
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs on each successful bind. It records the service, refreshes the playback views, and
        // restarts the blinker if the service is paused on this playlist. It then reconciles the
        // two playlists: if the service already holds a non-empty playlist that isSamePlaylist
        // reports as this one, the activity adopts the service's instance; if the service has
        // none, the local one is handed over. Finally it performs the one-time autoplay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only carries a reference to the service, and the code below checks
            // audioService for null before each use, so a bind that yields no service leaves only
            // serviceBound set.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // updatePlaybackUi returns at once unless the service is playing this same playlist,
            // so this call is harmless when the service still holds another playlist.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        // The blinker flashes the elapsed time while playback is paused, so
                        // reconnecting to a paused session resumes that flashing.
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (audioPlaylist != null) {
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // A null or empty service playlist counts as none, and the else branch then
                    // gives the service the local playlist.
                    if ((playlist != null) && (playlist.size() != 0)) {
                        // The service playlist exists - if it is the same as the local playlist then keep it
                        if (audioPlaylist.isSamePlaylist(playlist)) {
                            // Adopting the service's own instance lets index and state changes
                            // made by the service show in this list without copying, so the
                            // adapter is repointed at the same object.
                            audioPlaylist = playlist;
                            // The value 3 is the one this activity puts in every playerType
                            // assignment and every PLAYER_TYPE extra, so change them together.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        // The service playlist doesn't exist, so set it
                        audioService.setPlaylist(audioPlaylist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // Autoplay may start only when the service is stopped, or is paused on a
                    // different playlist, so a running track or a paused session of this playlist
                    // is never interrupted.
                    boolean canAutoPlay = audioService.isStopped() ||
                            (audioService.isPaused() && !audioPlaylist.isSamePlaylist(audioService.getPlaylist()));
                    // A requested track index takes priority over plain autoplay. Both flags are
                    // cleared whether or not playback starts, so the attempt happens once. For
                    // example, an AutoPlayTrack extra of 4 with a stopped service plays track 4
                    // and resets autoPlayTrack to -1. updateTrackList applies the same rule, and
                    // whichever runs first with both a playlist and a service consumes the
                    // request.
                    if (autoPlayTrack >= 0) {
                        // After setting the playlist, start playing the requested track
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlay = false;
                    } else if (autoPlay) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlay = false;
                    }
                }
            }
        }

        // Only serviceBound is cleared here; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * The ServiceConnection used for binding / unbinding from AudioCacheService
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Adopts the cache service, points it at the shared cache file, and then merges this
        // activity's own cache file into it. switchFile runs before loadAndMerge, so the merge
        // happens after the service has been switched to audio_cache.dat.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio173224_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // metadataTask is dropped on disconnect; cacheService itself keeps its reference.
            metadataTask = null;
        }
    };

    /**
     * Blinks the elapsed time while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the current blinkVisible value and then flips it. Starting from false,
        // the ticks go INVISIBLE, VISIBLE, INVISIBLE and so on, which makes the paused time flash.
        // The Stopped, Preparing and Playing branches of AudioServiceReceiver stop the blinker and
        // force the time visible again, so the flashing never outlives a pause.
        @Override
        public void run() {
            if (timeText != null) {
                timeText.setVisibility(blinkVisible ? TextView.VISIBLE : TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the position in the progress seek bar
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, shows it on the seek bar when one exists, and formats it
        // into the time text. A position of -1 shows as 0:00. The runnable reschedules itself
        // every 1000 ms only while the service reports playing, so the chain ends by itself after
        // a pause or stop, and updatePlaybackUi starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The runnable is reposted on the same view that onStop calls
                        // removeCallbacks on, so stopping the activity breaks the chain.
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    seekBar.setProgress(currentPosition);
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text used as share text
     *
     * @return The "listening to" text for the item
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)", leaving out any part that is null or empty, then
        // appends a space and the uri for remote items. For example, title Song, album Live, no
        // artist and year 2001 gives "Song (Live, 2001)". With only a year it gives "Song (2001)",
        // and with none of the three it gives "Song".
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // The brackets are added only when at least one of album, artist or year is
                // present, so a bare title never gets an empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                nowPlayingText = title;

                // For remote items the link follows the description, so a receiver of the shared
                // text gets both the readable title and the uri.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title, the uri alone is used and isRemote is not consulted, so the uri
                // never appears twice.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The result is wrapped in the listening_to format string, and is empty when no text was
        // built.
        return (nowPlayingText.length() > 0) ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Starts the process to set the track as ringtone, notification sound, or alarm sound
     *
     * @param type 1 = ringtone, 2 = notification sound, 3 = alarm sound
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        // Request permission before trying to set the sound(s) - remember which operation the
        // user wanted to perform, so it can be started after the permission is granted.

        pendingRequestType = type;
        // Both pending fields are set first because the rationale dialog,
        // onRequestPermissionsResult and the write-settings return path in onActivityResult read
        // them after this method has returned.
        pendingTrackIndex = trackIndex;

        // Storage permission is checked here and write-settings permission is checked by the
        // callers, so both must be granted before setRingtone runs.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // This is true when the user has denied the permission before without choosing not to
            // be asked again. In that case an explanation dialog comes first, and the request is
            // made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, so
                                // onRequestPermissionsResult can map the answer back to
                                // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
                                ActivityCompat.requestPermissions(Radio173224.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The direct request also uses the type as its request code, for the same mapping
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already granted, type 1, 2 or 3 goes straight to setRingtone and
            // any other value does nothing. The pending values are cleared afterwards, so a later
            // permission answer cannot act on this request again.
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Launches an intent service to load the saved playlist
     *
     * @param maxAge The max age the file will be used
     */
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to read the saved JSON playlist if it is younger than
        // maxAge. The answer arrives as PLAYLIST_LOADED, which installs the playlist, or
        // PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver expand it from resources
        // instead. The callers pass 86400000 ms, which is 24 hours, or 0.
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.action.LOAD",
                null, this, Radio173224_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173224_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Displays the track info dialog
     *
     * @param item The AudioItem
     * @param info The metadata for the track, may be null
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clearing the pending task and item first means onSaveInstanceState stops saving
        // GettingTrackInfo once a result has arrived. The dialog work is posted to the handler
        // created with the activity, so it runs on the UI thread even when a task listener calls
        // this method.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The progress dialog 3 is removed, not just dismissed, so the next showDialog(3)
                // builds it again and onPrepareDialog starts a fresh fetch.
                removeDialog(3);

                // The comparison with TrackInfo2.empty() is by reference, so only that shared
                // object or null selects the basic display. With info, the song title goes under
                // the item title, separated by two platform line separators, giving for example
                // "Station", a blank line, then "Artist - Song".
                if ((info == null) || (info == TrackInfo2.empty())) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String lineSeparator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A non-zero streamStatus shows the online text and zero shows the offline
                    // text. The listener, bitrate and status lines are joined into the one
                    // shoutcast section of the dialog.
                    String statusString = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                    String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                    trackInfoShoutcast = statusString + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                }

                // Album, artist and year are always blanked here, so onPrepareDialog hides those
                // three sections for every track shown through this method.
                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) builds the dialog once through onCreateDialog and then calls
                // onPrepareDialog on every showing, which copies these fields into the views.
                showDialog(2);

                // Recording the uri makes isNewHtml return false for it, so the next info request
                // for the same live stream skips the network fetch and shows the basic info at
                // once.
                if ((info == null) || (info == TrackInfo2.empty())) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    void vibrateIfRequired() {
        // Nothing on this screen asks for a vibration.
    }

    /**
     * removeDialog(2) discards the cached dialog, so the next showDialog(2) inflates a fresh
     * trackInfoView through onCreateDialog.
     */
    void refreshTrackInfoViews() {
        // The info dialog is built again from the fields when it is next shown.
        removeDialog(2);
    }

    /**
     * The scroll value is read by onPrepareDialog when it restores the description's scroll
     * position.
     */
    void prepareTrackInfoDialog() {
        // New track info opens at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Sets the playback order based on the menu choice
     *
     * @param mode  The requested mode
     * @param toast The message to show
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String toast) {
        // Sets the order on both the local and the service playlist (after adoption they can be
        // one object), then stores the mode name under PLAYLIST_MODE, which getPlaylistOrder reads
        // first. commit writes synchronously. The menu items pass a null message and get no toast;
        // the shuffle indicator passes text.
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Sets the repeat mode based on the menu choice
     *
     * @param mode  The requested mode
     * @param toast The message to show
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // The service is updated through its own setRepeatMode, then the local playlist field,
        // then the stored REPEAT_MODE. Playlists built, loaded or expanded in this activity are
        // set to RepeatMode.OFF rather than to the stored value.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (audioPlaylist != null) {
            audioPlaylist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Shows the rationale dialog for a blocked permission
     *
     * @param message        The message to show in the dialog
     * @param clickListener  The listener for the positive button and negative button
     * @param cancelListener The listener for cancel
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. Dismissing
        // with back or outside the dialog goes to cancelListener instead, which is why both
        // callers clear the pending fields in two places.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the play/pause button states
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when the service is playing and is playing this
        // activity's playlist; otherwise the play button shows. When both views exist, exactly one
        // is visible. The views are looked up lazily because onCreate may not have found them.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        // Update button visibility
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

    /**
     * Checks whether the given text differs from the last stream info which could not be read
     */
    private boolean isNewHtml(String html) {
        // Returns false for null and for the uri stored as the last unreadable stream. When
        // lastBadHtml is null, any non-null uri counts as new.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Shows the message in the activity's Toast
     */
    private void showToast(final String message) {
        // One Toast is reused and its text replaced, so repeated taps update the visible message
        // instead of queuing several toasts.
        if ((message != null) && (message.length() > 0)) {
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
     * Launches the system Settings view where the user can grant permission to write the ringtone, notification sound, or alarm sound.
     *
     * @param type 1 = ringtone, 2 = notification sound, 3 = alarm sound
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // Remember which operation the user wanted to perform, so it can be started after the
        // permission is granted.

        pendingRequestType = type;
        // First link of the ringtone chain when the app may not write system settings. OK opens
        // the system settings screen for this package with request code 50; onActivityResult then
        // rechecks canWriteSettings and continues with setRingtoneWithPermission, which handles
        // the storage permission.
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));

                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Synchronizes the given playlist with the service's playlist and hands it to the service
     *
     * @param playlist The playlist to hand to the service
     */
    private void syncPlaylist(Playlist playlist) {
        // Hands a newly loaded or expanded playlist to the service without losing the track it is
        // on. If the service has no playlist, the new one is handed over directly. If the
        // service's playlist isEqualTo audioPlaylist, the index search is skipped. If it is only
        // the same playlist by isSamePlaylist, the current track index is carried over. If it is a
        // different playlist, the method returns and the service keeps its own.
        if ((audioService != null) && (playlist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // The callers assign audioPlaylist before calling, so this compares the service's
                // playlist with the very playlist passed in.
                if (!currentPlaylist.isEqualTo(audioPlaylist)) {
                    if (currentPlaylist.isSamePlaylist(playlist)) {
                        int currentTrackIndex = currentPlaylist.getCurrentIndex();

                        AudioItem currentTrack;
                        // If the service's index still points at the item the service is playing,
                        // that index is kept. Otherwise the playing item is looked up in the new
                        // list, first with indexOf and then by uri. For example, if the playing
                        // track moved from index 2 to index 5 during expansion, the new playlist
                        // is set to index 5.
                        if ((currentTrackIndex != -1) && AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                            currentTrack = null;
                        } else {
                            currentTrack = audioService.getCurrentItem();
                            if (currentTrack != null) {
                                currentTrackIndex = playlist.indexOf(currentTrack);
                                if (currentTrackIndex == -1) {
                                    currentTrackIndex = playlist.indexOfUri(currentTrack.uri);
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }

                        // An index that was not found (-1) or is out of range leaves the new
                        // playlist's current index unchanged.
                        if (playlist.isValidIndex(currentTrackIndex)) {
                            playlist.setCurrentIndex(currentTrackIndex);
                        }
                    } else {
                        return;
                    }
                }

                // The service state is copied so that savePlaybackState stores the real player
                // state for this playlist.
                playlist.playerState = audioService.getState();
            }

            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * Sets the text for the elapsed time indicator if it's visible
     *
     * @param text The text to show in the TextView
     */
    private void setTimeText(String text) {
        // The view is looked up lazily and cached; onStop does not clear timeText, so it stays
        // cached across restarts.
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }

        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Applies the specified color to the playback controls
     *
     * @param color The color to apply, or -1 to use the color of the toolbar theme
     */
    private void applyToolbarColor(int color) {
        // The value -1 selects the toolbar theme's control color. If the theme attribute is
        // missing, controlColor keeps its earlier value, the field default at first. The highlight
        // color comes from the theme's accent color, falling back to controlColor. The play, pause
        // and stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its
        // color, and the title and time text take controlColor.
        if (color != -1) {
            controlColor = color;
        } else {
            // Use the color of the toolbar theme, if the theme attribute exists
            int styleId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                controlColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, styleId));
            }
        }

        highlightColor = controlColor;

        // If the toolbar theme attribute exists, derive the highlight color from the theme

        int styleResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (styleResId != 0) {
            highlightColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, styleResId), controlColor);
        }

        // Apply to playback controls
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply to title and elapsed time
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(controlColor);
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

    /**
     * Sets the ringtone, notification sound, or alarm sound
     *
     * @param trackIndex   The playlist index of the track
     * @param ringtoneType The type (same as for RingtoneManager.setActualDefaultRingtoneUri())
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // This method is common to both the context menu and onRequestPermissionsResult handlers

        String state = Environment.getExternalStorageState();
        // Checks run in order: external storage mounted, playlist present, valid index, not a live
        // stream, and a phone when the type is ringtone. Each failure shows a long toast and
        // returns. On success SetRingtoneService receives the item, the playlist folder and the
        // type, and reports back through the broadcasts that SetRingtoneReceiver listens for.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (audioPlaylist != null) {
                AudioItem item = audioPlaylist.isValidIndex(trackIndex) ? audioPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than the three
                        // RingtoneManager constants, which are the only values the callers pass.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the service which sets the sound
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", audioPlaylist.folder);
                    intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the title string and updates the track title TextView if it's visible
     */
    private void setTrackTitle(String title) {
        // statusText is kept apart from the view so it survives in the saved state, and so
        // AudioServiceReceiver can compare it with the no_track text.
        statusText = title;

        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    /**
     * Plays the audio item at the specified index
     *
     * @param position The playlist index
     */
    private void playTrack(int position) {
        // The local index is set even when nothing can be played; the item comes from the adapter,
        // so playback only starts once the list has an adapter and a service is bound.
        // startService keeps the service running after unbind, and bindService is used only when
        // no binding exists yet.
        if (audioPlaylist != null) {
            audioPlaylist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(audioPlaylist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);

            // Call startService to keep the service alive while it's playing
            startService(serviceIntent);

            // Clearing the cached view makes updatePlaybackUi fetch the service's now-playing text
            // again, because it only sets the title when trackTitleText is null.
            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Returns the prefix for activity events
     */
    private static String getEventPrefix() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Launches a background service to expand the playlist
     */
    private void expandPlaylist() {
        // Builds an empty playlist description (path, stored shuffle order, repeat off, owner
        // class) and parks it in the playlist manager's static slot before starting the service,
        // which fills it from the four resource arrays and saves it as JSON. The reply,
        // PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, stops the spinner started here.
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio173224_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio173224/radio_playlist_620622_614544_173224";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio173224_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173224_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173224_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173224_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173224_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173224_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Updates this activity's track list
     */
    private void updateTrackList() {
        // Creates the adapter on the first call and only swaps the playlist afterwards, then
        // scrolls to the row saved by savePlaybackState under listIndex, 0 when none is stored.
        // The autoplay rule matches the one in onServiceConnected: play only when the service is
        // stopped or paused on another playlist, then clear the request.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, row click listener and context menu listener, so row
            // taps arrive in onItemClick and long presses in onCreateItemContextMenu.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, audioPlaylist, R.layout.audio_list_row_radio173224));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(audioPlaylist);
            }
        }

        // Restore the scroll state
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((audioPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // After setting the playlist, start playing the requested track
                boolean playlistIsCurrent = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlay = false;
            } else if (autoPlay) {
                // Auto play the first item if the playlist is different or service isn't in a play state
                boolean playlistIsCurrent = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
                autoPlay = false;
            }
        }
    }

    /**
     * Returns the preferences shared by the audio activities
     *
     * @return The shared preferences
     */
    private SharedPreferences getAudioPreferences() {
        // A named file shared by the audio activities holds the shuffle and repeat modes, while
        // getPreferences holds this activity's own list position and player state.
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the playlist order
     *
     * @return The playback order
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        // Precedence: the stored PLAYLIST_MODE, then the local playlist's mode, then the service's
        // mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
        // throw IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (audioPlaylist != null) {
                mode = audioPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the list position and playback state before pausing the activity
     */
    private void savePlaybackState() {
        // Stores the first fully visible row under listIndex, using 0 when no row is fully
        // visible, for example during a fling with an empty list. The player state and current
        // track are stored only when a playlist exists. Runs from onPause and before a refresh.
        if (layoutManager == null) {
            return;
        }

        int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstIndex == -1) {
            firstIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstIndex);

                if (audioPlaylist != null) {
                    editor.putString("playerState", audioPlaylist.playerState.name());
                    editor.putInt("currentTrack", audioPlaylist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Returns true if AudioService is playing the current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // False without a service or a playlist. isSamePlaylist is used instead of identity, so a
        // reloaded copy of the same playlist still counts.
        return ((audioService != null) && (audioPlaylist != null)) ? audioPlaylist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Checks if the app may write system settings, always true below Marshmallow
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Marshmallow on; before that, the manifest grant is
        // enough, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Checks if the current device supports telephony
     */
    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on
        // Wi-Fi-only tablets, hides and refuses the ringtone option.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts the refresh spinner
     */
    private void startRefreshSpinner() {
        // Before the options menu exists, refreshItem is null, so the request is parked in
        // startProgressWhenActionReady, which onCreateOptionsMenu checks. The flag is also saved
        // across recreation.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Stops the refresh spinner
     */
    private void stopRefreshSpinner() {
        // The parked flag is cleared as well, so a menu created later does not start a spinner for
        // work that has finished.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Updates the track title, elapsed time and play/pause buttons
     */
    private void updatePlaybackUi() {
        // The player might not yet have been set up
        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            // Nothing is touched unless the service is playing this playlist, so another screen's
            // playback never shows here.
            return;
        }

        // An inactive service shows 0:00. An active one shows its position, and a new title only
        // when trackTitleText was cleared by playTrack or onStop.
        if (audioService.isActive()) {
            if (trackTitleText == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                setTimeText(TimeFormatter.format(currentPosition));
            } else {
                setTimeText("0:00");
            }

            if (audioService.isPlaying() && (timeText != null)) {
                // Removing before posting keeps a single update chain; two chains would move the
                // time twice per second.
                timeText.removeCallbacks(progressUpdater);
                timeText.postDelayed(progressUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Saves the playlist for reloading when the activity is destroyed
     */
    private void savePlaylist() {
        // The playlist goes to the manager through its static slot, and the intent carries only
        // the file name. The PLAYLIST_SAVED reply needs no action here.
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.action.SAVE",
                null, this, Radio173224_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173224_playlist.json");
        Radio173224_PlaylistManager.setCurrentPlaylist(audioPlaylist);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getActivityTitleForAnalytics();
        getEventPrefix();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry stores the track index as its item id and the action as its group id, which
        // onContextItemSelected decodes: 6 is info, 1 to 3 are ringtone, notification and alarm,
        // and 4 is share. The ringtone entry also requires a phone.
        if ((audioPlaylist == null) || !audioPlaylist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = audioPlaylist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationSoundEnabled) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmSoundEnabled) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareTrackEnabled) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio173224_activity_title);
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
     * Returns the resource array containing the parent activity names
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True only when the activity is a details view
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared static helper decides whether the parent activity can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Returning from the system's write settings view
        if (requestCode == 50) {
            // Request code 50 is the one requestWriteSettingsPermission uses. If the permission is
            // now granted and a request is pending, the chain continues to the storage permission
            // step. A refusal drops the pending request.
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands the local playlist to the service and starts it at the current index, or at 0
        // without a playlist. Previous and next go to the service only while it plays this
        // playlist; otherwise they move the local cursor and redraw the list, so the highlight
        // moves without starting playback.
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(audioPlaylist);

                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = (audioPlaylist != null) ? audioPlaylist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);

                getActivityTitleForAnalytics();
                getEventPrefix();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (audioPlaylist != null) {
                audioPlaylist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (audioPlaylist != null) {
                audioPlaylist.advance(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between the
            // two values.
            Playlist.ShuffleMode mode = getPlaylistOrder();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. Without a playlist the cycle starts
            // from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = (audioPlaylist != null) ? audioPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no track index, so such items go to the base class.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        // The item ID holds the position of the track in the playlist, the group ID holds the action

        int trackIndex = item.getItemId();
        int groupId = item.getGroupId();

        // Track info

        if (groupId == 6) {
            // Only the item is recorded here; showDialog(3) shows the progress dialog, and
            // onPrepareDialog reads trackInfoItem and starts the matching fetch task.
            if (audioPlaylist != null) {
                AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            case 1:
                // Write-settings permission is checked before storage permission. Either way the
                // handler returns true, because the menu choice has been consumed even while
                // permissions are pending.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }

                    return true;
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }

                    return true;
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }

                    return true;
                }
                break;
            case 4:
                if (shareTrackEnabled) {
                    Intent shareIntent = null;

                    if (audioPlaylist != null) {
                        AudioItem audioItem = audioPlaylist.getItem(trackIndex);

                        if (audioItem != null) {
                            // Send the intent
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                // An item that yields no text is shared as the listening_to
                                // message naming the app.
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
                if (audioPlaylist != null) {
                    AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download the given item with autoplay
                        int requestCode = IdGenerator.next();

                        Playlist playlist = audioPlaylist;
                        String title = audioItem.title;

                        Intent serviceIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);

                        serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", playlist.id);
                        }

                        serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173224_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Radio173224_PlaylistManager.createLoadIntent(this, "Radio173224_playlist.json");
                        // The playlist load intent travels with the play intent so the service can
                        // reload this playlist from its JSON file when it acts on the download.
                        serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(downloadIntent);
                            }
                        } else {
                            // A null PendingIntent shows an error and returns true before the
                            // analytics calls below.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            case 12:
                if (audioPlaylist != null) {
                    AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                    // Same download as group 11, but without the autoplay callback.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((audioPlaylist != null) && (cacheService != null)) {
                    AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                break;
            case 16:
                // Pause playback when a specific track is paused
                if ((audioService != null) && (audioPlaylist != null)) {
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track, so acting on another row leaves playback alone.
                    boolean playlistIsCurrent = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrackSelected = audioPlaylist.isCurrentIndex(trackIndex);

                    if (playlistIsCurrent && currentTrackSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop playback when a specific track is stopped
                if ((audioService != null) && (audioPlaylist != null)) {
                    boolean playlistIsCurrent = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrackSelected = audioPlaylist.isCurrentIndex(trackIndex);

                    if (playlistIsCurrent && currentTrackSelected) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Clear the cache entry of a specific track
                if ((audioService != null) && (audioPlaylist != null)) {
                    boolean playlistIsCurrent = audioPlaylist.isSamePlaylist(audioService.getPlaylist());
                    boolean currentTrackSelected = audioPlaylist.isCurrentIndex(trackIndex);

                    // For the current track, playback position and cache progress are reset. For
                    // any other track only the cache progress is reset, which needs the cache
                    // service. The list is redrawn only when something was reset.
                    boolean changed = false;
                    if (playlistIsCurrent && currentTrackSelected) {
                        changed = true;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        audioService.resetPosition();

                        if (cacheService != null) {
                            cacheService.setProgress(audioPlaylist.getUri(trackIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(audioPlaylist.getUri(trackIndex), 0);
                            changed = true;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete a specific downloaded file
                if (audioPlaylist != null) {
                    AudioItem audioItem = audioPlaylist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Without a bound cache service, the delete request is sent to
                            // AudioCacheService as a DELETE intent.
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        getEventPrefix();

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The local broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173224_activity_title);

        // Inflate the playback controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The controls layout is inflated into the stub. setInflatedId(View.NO_ID) keeps the
            // inflated root's own id instead of giving it the stub's id.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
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

        // Set up the main list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when only its items change.
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field because savePlaybackState and updateTrackList use
        // it to save and restore the scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean restoringTrackInfo = false;

        // These keys must match those written in onSaveInstanceState, including the LastBad7Html
        // spelling. A saved pending item means a track info fetch was under way, which affects the
        // playlist load below.
        if (savedInstanceState != null) {
            // Restore UI states
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            boolean gettingTrackInfo = trackInfoItem != null;
            if (gettingTrackInfo) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The assignment inside the condition restores statusText and shows it in one step.
            if ((statusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play only if this is neither a restored instance nor a notification launch

        boolean fromNotification = false;

        // The requested track is read only on a fresh start, so a recreated activity does not
        // replay it. Autoplay is also off when launched from the notification. For example, a
        // fresh launch with AutoPlayTrack 3 plays track 3 once both the playlist and the service
        // are available.
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlay = (savedInstanceState == null) && !fromNotification;

        // If the manager is idle, an expandable playlist is loaded from its saved JSON. The age
        // limit is 24 hours, or 0 while a track info dialog is shown or being restored. A fixed
        // playlist is built straight from the resource arrays and shown at once. If the manager is
        // busy, its reply broadcast will deliver the playlist; on a fresh start the expandable
        // flags are recomputed, and the spinner shows if it is expanding.
        if (!Radio173224_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio173224_track_types, R.array.Radio173224_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                boolean noTrackInfoPending = !showingTrackInfo && !restoringTrackInfo;
                loadPlaylist(noTrackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio173224/radio_playlist_620622_614544_173224";
                builder = builder.fromResources(this,
                        R.array.Radio173224_track_files,
                        R.array.Radio173224_track_titles,
                        R.array.Radio173224_track_descriptions,
                        R.array.Radio173224_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                audioPlaylist = builder.build();

                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio173224_track_types, R.array.Radio173224_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Radio173224_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad content if the ad layout exists
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the initial screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // The theme color is applied at once; onToolbarSwatchReady can override it later with the
        // toolbar's text color.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps its inflated view in trackInfoView, so onPrepareDialog and
        // onSaveInstanceState can reach its fields and scroll view. Both OK and cancel clear
        // showingTrackInfo.
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog,
                // so the next request builds a new one. With no task running, the cancel does
                // nothing extra.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon; when sharing is off it is
        // removed from the menu.
        if (shareEnabled) {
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

        // Keep the refresh item only if the refresh action is needed, and start the spinner if
        // it was requested before the item existed.

        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists. A spinner requested before
            // the menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel the track info task
        if (trackInfoTask != null) {
            // The fetch task is cancelled and the service reference dropped before the base class
            // tears down.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Handled items return true. Repeat choices count as handled only when a playlist exists;
        // otherwise they go to the base class like unknown ids.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save the playback state, execute the intent service to expand the playlist, and display the refresh spinner
                savePlaybackState();
                expandPlaylist();

                getActivityTitleForAnalytics();
                getEventPrefix();

                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (audioPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (audioPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (audioPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share:
                // Send the intent
                String nowPlayingText = "";
                // The share text is chosen in order of precedence. First comes the service's
                // now-playing text, unless it is empty or the no_track placeholder, with the uri
                // of a remote item appended. Next comes the local playlist's current item. Last
                // comes the app name.
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if ((audioPlaylist != null) && (audioPlaylist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(audioPlaylist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save the playback state
        savePlaybackState();

        // Reset here and set in onRetainCustomNonConfigurationInstance, so it is true only between
        // a retain and the next pause.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 shows each section's heading, divider and value only when its text is
        // non-empty; empty sections become GONE, so they leave no gap. Dialog 3 starts the
        // metadata fetch that ends in showTrackInfo.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);

                        text.setText(title);
                    }

                    View headingView;
                    View dividerView;
                    TextView valueView;

                    // Set the artist section

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    dividerView = trackInfoView.findViewById(R.id.artist_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the album section

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the year section

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the shoutcast section

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                            valueView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }

                    // Set the description section

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.VISIBLE);
                        }

                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                            valueView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description has
                                // been laid out; ScrollView.scrollTo clamps to the content height,
                                // which would cut an earlier call short.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (dividerView != null) {
                            dividerView.setVisibility(View.GONE);
                        }

                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    // A live stream whose uri was not marked unreadable is queried with
                    // StreamInfoTask2. Otherwise the basic info is shown at once without a network
                    // call.
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;

                            final AudioItem item = audioItem;
                            TrackInfoTask.ParseErrorListener listener = new TrackInfoTask.ParseErrorListener() {
                                @Override
                                public void onTrackInfo(final TrackInfo2 info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onStreamInfoDeserializationError(final String badTrackInfo, final String page) {
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The value stored here is replaced by item.uri when
                                                // the runnable posted by showTrackInfo runs, because
                                                // info is null there.
                                                lastBadHtml = (badTrackInfo != null) ? badTrackInfo : "";

                                                // Display the basic track info
                                                showTrackInfo(item, null);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onTrackInfoFailed() {
                                    trackInfoTask = null;
                                    trackInfoItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                lastBadHtml = "";

                                                // Display the basic track info
                                                showTrackInfo(item, null);
                                            }
                                        });
                                    }
                                }
                            };

                            StreamInfoTask2 streamInfoTask = new StreamInfoTask2(listener);
                            // The task is stored so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            trackInfoTask = streamInfoTask;

                            String[] params = new String[1];
                            params[0] = audioItem.uri;
                            streamInfoTask.execute(params);
                        } else {
                            // The stream info couldn't be read before, so don't bother refreshing it
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;

                        final AudioItem item = audioItem;
                        TrackInfoTask.FailureListener listener = new TrackInfoTask.FailureListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onTrackInfoFailed() {
                                // Display the basic track info
                                showTrackInfo(item, null);
                            }
                        };

                        // Bundled assets are read from an AssetFileDescriptor, prefixed with the
                        // playlist folder when one is set. Other tracks go through StreamInfoTask.
                        // Any failure ends in the basic info display.
                        if (item.isAsset()) {
                            MetadataTask assetTask = new MetadataTask(listener);
                            trackInfoTask = assetTask;

                            try {
                                String file = item.uri;
                                String folderName = (audioPlaylist != null) ? audioPlaylist.folder : null;
                                if ((folderName != null) && !"".equals(folderName)) {
                                    file = folderName + '/' + file;
                                }

                                assetTask.execute(getAssets().openFd(file));
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Remove the dialog
                                            removeDialog(3);

                                            // Display the basic track info
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;

                            String[] params = new String[1];
                            params[0] = audioItem.uri;

                            streamTask.execute(params);
                        }
                    }
                } else {
                    // No track, so just remove the progress dialog

                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the types used by setRingtoneWithPermission. A cancelled
        // request arrives with empty arrays, which the length check treats as a denial. The
        // pending fields are cleared after every answer, including those passed to the base class.
        switch (requestCode) {
            case 1:
                // If the permission request was cancelled, the arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If the permission request was cancelled, the arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If the permission request was cancelled, the arrays are empty
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // and a SAVED status reloads the file with the 24-hour limit.
        if (playlistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio173224_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that an instance is being carried across a configuration change; onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // GettingTrackInfo is written only while a fetch is pending, which makes onCreate load the
        // playlist with a max age of 0. The scroll position is written only while the info dialog
        // is showing; otherwise onCreate reads the default 0.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The two flags prevent a second bindService while a bind is in progress. The service is
        // started through bind with the START action and the same player type 3.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and sets the field back to null, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The player might not yet have been set up
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistIsExpandable && !Radio173224_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress must be unbound too, or the connection would outlive the
        // activity's visible period.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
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

        // The blinker and both update chains stop, so no callbacks touch the views while the
        // activity is stopped.
        if (blinker != null) {
            blinker.stop();
        }
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing
        // text again.
        trackTitleText = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no color. The text color is passed on even when it is -1, and -1 falls back to
        // the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // The background paints the controls bar, and the text color goes to applyToolbarColor,
        // where -1 falls back to the theme.
        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // This method is called whenever the user presses the Home button.
        // It is not called if he presses Back or the activity starts another one.
    }

    @Override
    protected void setContentView() {
        // audio_main supplies the list, the controls stub and the ad container that onCreate looks
        // up.
        setContentView(R.layout.audio_main);
    }

    /**
     * This class is used to update this activity's playback UI
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service plays this activity's playlist, so another
         * playlist's playback never changes these views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");

                // valueOf throws for a missing or unknown state string.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Stopped resets the bar and time, shows the play button, and stops the
                    // blinking with the time left visible. It clears the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(TextView.VISIBLE);
                            }
                        }

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button at once, before any audio
                    // plays.
                    case Preparing:
                        // Update the title text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(TextView.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi starts the one-second position updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null) {
                            if (timeText != null) {
                                blinker.stop();
                                timeText.setVisibility(TextView.VISIBLE);
                            }
                        }

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    default:
                        break;
                }

                // After each state change the list is redrawn, so row indicators follow the
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0 and shows as 0:00.
                    int newPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);

                    setTimeText(TimeFormatter.format(newPosition));
                } else {
                    int newPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text arriving while stopped
                // blanks the title, unless the title is that placeholder, which is then replaced
                // by the new text.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            } else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A playback error replaces the track title; a missing message leaves the
                    // title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for the AudioCacheService broadcasts, which are ignored
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * This class receives the results of setting a ringtone, notification, or alarm sound
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ringtone result broadcasts are received, but neither outcome changes anything on
            // this screen.
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This class handles the broadcasts of the playlist manager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On load, updateService is decided before audioPlaylist is replaced, because
            // afterwards the comparison would be against the new list. The loaded playlist gets
            // repeat off and the stored order, is synced with the service and shown, and is saved
            // again. The service gets it only when it had no playlist or had this one.
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the local playlist is replaced
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(audioPlaylist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist playlist = Radio173224_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    audioPlaylist = playlist;
                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(audioPlaylist);
                    updateTrackList();

                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved file falls back to expanding from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Checked before the local playlist is replaced
                boolean updateService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(audioPlaylist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist playlist = Radio173224_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    audioPlaylist = playlist;
                    audioPlaylist.repeatMode = repeatMode;
                    audioPlaylist.shuffleMode = shuffleMode;
                    syncPlaylist(audioPlaylist);

                    updateTrackList();

                    if (updateService) {
                        audioService.setPlaylist(audioPlaylist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error affects the UI, by stopping the spinner; save and
                    // load errors are ignored. An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background task which syncs the cache states of the playlist items with the cached files and the playback state
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads every value through it.
         */
        Radio173224 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs off the UI thread and matches each playlist item's cache record with the disk.
            // A cached record whose file is gone is uncached. A DOWNLOADED record is marked cached
            // when its file exists and reset to NONE when it does not. With a service, it also
            // starts queued downloads, stops stale PLAYING and STREAMING records, and writes the
            // current track's play state. The result tells onPostExecute whether to redraw.
            boolean changed = false;

            if ((activity.audioPlaylist != null) && (activity.cacheService != null)) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.audioPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the playlist is not current, currentItem is AudioItem.empty(), and
                    // isCurrentTrack only takes effect together with playlistIsCurrent below.
                    AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.audioPlaylist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.audioPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isCurrentTrack = item.matches(currentItem);

                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                // A file counts as present only when storage is available, the
                                // record has a non-empty file name, and that path exists.
                                boolean fileIsCached =
                                        storageAvailable &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileIsCached) {
                                    changed = true;
                                    activity.cacheService.setCached(uri, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileIsCached =
                                        storageAvailable &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileIsCached) {
                                    changed = true;
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    changed = true;
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items download only while the network state allows it, and
                            // only when the item is downloadable and not a live stream.
                            if (downloadAllowed &&
                                    (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                // If the playlist isn't current or this isn't the current track, set it to stopped
                                if (!playlistIsCurrent || !isCurrentTrack) {
                                    changed = true;
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                }
                            }
                        }

                        if (playlistIsCurrent && isCurrentTrack) {
                            // The current track was found, so update its play state
                            if (activity.audioService.isPlaying()) {
                                // changed is set whenever the current track is playing or paused,
                                // even if its status was already right, so every run during
                                // playback ends in a redraw.
                                changed = true;
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                changed = true;
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int size = activity.audioPlaylist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        AudioItem item = activity.audioPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        if (activity.cacheService.isDownloaded(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean fileCached =
                                        storageAvailable &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileCached) {
                                    changed = true;
                                    activity.cacheService.setCached(uri, false);
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileCached =
                                        storageAvailable &&
                                                (activity.cacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                                (new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if (fileCached) {
                                    changed = true;
                                    activity.cacheService.setCached(uri, true);
                                } else {
                                    changed = true;
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                        }
                    }
                }
            }

            // The boxed flag is unboxed in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean isCancelled = this.isCancelled();
            boolean changed = ((Boolean) result).booleanValue();

            // A cancelled task never redraws; an unchanged result skips the redraw too.
            if (isCancelled) {
            } else if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


}
