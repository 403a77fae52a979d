/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService by sending it play, pause, stop, next and previous
 * intents. onStart binds the audio service and registers three local broadcast receivers, and
 * onStop undoes all of that, so each start must be paired with a stop. Loading and expanding the
 * playlist run in Radio173193_PlaylistManager, whose broadcasts replace the playlist field and
 * hand it to the service. Ringtone, notification and alarm actions pass through write settings and
 * storage permission steps, with their type and position carried in two pending fields. Track info
 * is fetched by background tasks and shown in managed dialogs 3 (progress) and 2 (info).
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
 * One instance handles every user input on this screen: it is the click listener of the control
 * buttons and the row click and context menu listener of AudioListAdapter.
 */
@SuppressWarnings("ALL")
public class Radio173193 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Background pass that reconciles cache states with the playlist; onStop cancels it and clears
     * the field.
     */
    private Radio173193.CacheSyncTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so it is shared by every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ActivityHelper activityChecker = new MivorioActivity.ActivityHelper();
    /**
     * Pending ringtone request type carried across the permission dialogs and the write settings
     * screen: 1 ringtone, 2 notification, 3 alarm, -1 none. The same value is passed to
     * requestPermissions as the request code, so onRequestPermissionsResult can switch on it.
     */
    private int pendingRequestType = -1;
    /**
     * The playlist position of the item to set, or -1.
     */
    private int pendingItemIndex = -1;
    private static boolean enabled = true;

    /**
     * -1 until onCreate fills it from AppInfo.getAccentColor; it is also passed to
     * AppInfo.getAppName when building share text.
     */
    int defaultColor = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The ringtone, notification and alarm context entries appear only when their flag is true,
     * and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareAllowed controls the share row in the context menu; shareAsAction decides in
     * onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;

    /**
     * Phase of the pause blink: each tick shows the time view when this is true, hides it when
     * false, then flips it, so the view alternates on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Main thread handler used to post dialog work from lookup callbacks; it is created with the
     * activity, on the thread that constructs it.
     */
    private final Handler handler = new Handler();

    // toggles the time display while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks are skipped until the time view has been looked up by setTimeText or
            // updateUiFromService.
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
     * Set in onCreate for a fresh launch that did not come from a notification; cleared once an
     * automatic start has been tried, either by the service connection or by refreshPlaylistView.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh create; -1 means none.
     * When set it wins over autoPlayPending, which would start track 0.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Marks the service bound before the UI refresh, because updateUiFromService and
            // isPlayingPlaylist read audioService.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updateUiFromService();

            // A service already paused on this playlist at connect time gets the blinking time
            // display back; otherwise only a Paused state broadcast would start it.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            // Three cases: a service with no or an empty playlist adopts this one without auto
            // start; a service holding the same playlist becomes the source, so the local field
            // and the adapter switch to the service's object and share its index and state; a
            // service busy with another playlist is left alone.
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

                    AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // && binds before ||, so idle is true when the service is stopped, or paused on a
                // different playlist. Example: a service paused on this same playlist gives false,
                // and no automatic start happens.
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                final boolean idle = audioService.isStopped() || audioService.isPaused() && !isSamePlaylist;
                // Both flags are cleared whether or not playback started, so a later reconnect
                // does not start a track again.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; serviceBinding stays true, so onStart will not bind
            // again until onStop has unbound and reset both flags.
            serviceBound = false;
        }
    };
    /**
     * serviceBound turns true in the connection callback; serviceBinding turns true at each
     * bindService call and stays true until onStop. Either one makes onStop unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private int accentColor = -536870913;
    /**
     * applyThemeColors sets both colors: accentColor from the argument or the toolbar theme,
     * tintColor from accentColor and then from the toolbar theme's accent when that theme
     * resolves.
     */
    private int tintColor = -536870913;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the resource arrays call for expansion. It decides whether the playlist is loaded
     * through the manager, saved in onStop and reloaded in onRestart, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    private boolean activityPaused;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotationValue = -1;
    /**
     * Playlist shown in the list. Manager broadcasts replace it wholesale, and the service
     * connection swaps in the service's own object when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * Remembers that the refresh action should show progress while its menu item does not exist
     * yet; onCreateOptionsMenu applies it once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;
    private MetadataTask2 cacheLoader;
    /**
     * Primary toolbar color from onToolbarSwatchReady, also used as the control bar background.
     */
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service switches to the shared cache file first and then loads and merges
            // this screen's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheConnected = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio173193_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            // The cached metadata loader is dropped together with the connection.
            cacheLoader = null;
        }
    };
    private boolean cacheConnected;
    /**
     * Null until cacheConnection connects. Cache actions call it directly when present and
     * otherwise start AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * placeholder when playback stops.
     */
    private String statusText;
    /**
     * Polls the service position once a second while it plays. It reschedules itself only while
     * isPlaying() is true, so a pause or stop ends the loop with no explicit removal. Without a
     * seek bar it posts through the time view, otherwise through the seek bar; onStop removes
     * callbacks from both.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position and is shown as 0:00.
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    seekBar.setProgress(pos);

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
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
     * Builds a "listening to" line. Title "Song", artist "A", year "1999" and path "s.mp3" give
     * "Song (A, 1999) s.mp3". With no title the path alone is used. With neither, an empty string
     * is returned, so callers can fall back to other text.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present are joined, comma separated. Example: no artist,
                // album "B" and year "2001" give "Song (B, 2001)"; with none of the three the
                // title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) title += ", " + album;
                        if (hasYear) title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The uri is appended only for remote items; for a local item the text ends after
                // the closing parenthesis.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                // Without a title the bare uri is used, with no artist or album part, whether or
                // not the item is remote.
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // The non-empty result is wrapped in the listening_to string; an empty one returns "" so
        // callers can substitute the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Type and position are stored first so the dialog callbacks and onRequestPermissionsResult
     * can finish the request later.
     */
    private void requestStoragePermission(final int type, final int position) {
        pendingRequestType = type;
        pendingItemIndex = position;
        // Without the grant it either shows a rationale dialog first or asks the system directly;
        // with the grant it acts at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Only the positive button continues to the system request, with the
                        // type as request code.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored type is the request code, read back by
                                // onRequestPermissionsResult as cases 1 to 3.
                                ActivityCompat.requestPermissions(Radio173193.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                return;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the type to a RingtoneManager kind: 1 ringtone, 2 notification, 3 alarm. Any
            // other value does nothing, and the pending fields are cleared either way.
            switch (type) {
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingRequestType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
     * through as an extra: onCreate gives one day or 0, onRestart one day. The outcome comes back
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {

        // start service to load playlist
        final Intent playlistIntent = new Intent("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.action.LOAD", null,
                this, Radio173193_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    // Show track metadata and description text

    String trackInfoTitle;
    /**
     * The trackInfo fields hold the info dialog's text. showTrackInfo fills them, onPrepareDialog
     * reads them, and onSaveInstanceState keeps them so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while dialog 2 should be showing; its OK and cancel listeners clear it. onCreate uses
     * it to choose a zero maximum age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, taken in onSaveInstanceState and reapplied by
     * onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose info is being looked up. It is set before showDialog(3), read in onPrepareDialog,
     * saved across recreation, and cleared when a result arrives or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running lookup; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup returned null. It is written from the lookup
     * callback and marked volatile; onPrepareDialog skips a new network lookup for this uri.
     */
    volatile String lastBadHtml;
    /**
     * Inflated by onCreateDialog(2) and reused by onPrepareDialog, onSaveInstanceState and
     * updateTrackInfoViews.
     */
    private View trackInfoView;

    /**
     * Called from a lookup callback. It clears the pending lookup at once, then posts the dialog
     * work to the main handler, where progress dialog 3 is removed, the fields are filled and
     * dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo) {
        pendingItem = null;
        infoTask = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");
                    // A null result and the shared empty instance both give the title alone and no
                    // stream block; the empty one is matched by identity.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Tune" give "Radio
                            // One", two line separators, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline depending on whether streamStatus is
                        // nonzero, then current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(trackInfo.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are set empty on every path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which can be separate
     * objects, then stores it under PREF_SHUFFLE_MODE, where getPlaylistMode looks first. commit()
     * writes synchronously.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        // save as preference
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                edit.commit();
            }
        }

        // The options menu passes null and the indicator passes a message, so only the indicator
        // shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the repeat mode through its own setter, while shuffle goes onto its
     * playlist; the mode is stored under PREF_REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // save as preference
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(PREF_REPEAT_MODE, repeatMode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back press or
     * an outside touch goes only to the cancel listener, so both must clear the pending request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the argument is true and the service
     * holds this playlist. The buttons are looked up lazily because they can still be null here.
     */
    private void updatePlayPauseButtons(final boolean signalledByCallback) {
        boolean isPlaying = signalledByCallback && this.isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Did we show alert with this html previously?

    private boolean hasNewHtml(String assetName) {
        // True for any non-null uri other than the last failed one; a null uri gives false.
        return assetName != null && !assetName.equals(this.lastBadHtml);
    }

    /**
     * Needs the cache service and a non-empty key; the cache service turns the key into a path,
     * which is then checked on disk.
     */
    private boolean isCachedFilePresent(String fileKey) {
        return cacheService != null && fileKey != null && fileKey.length() > 0
                && new File(cacheService.getFilePath(fileKey)).exists();
    }

    /**
     * Before API 23 there is no runtime write settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Saves type and position. On OK it opens the system write settings screen for this package,
     * and onActivityResult with REQUEST_CODE_WRITE_SETTINGS continues to the storage step.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestType = type;
        pendingItemIndex = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button keeps the pending request alive.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        return;
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        return;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * One Toast is reused, so fast messages replace the text instead of piling up toasts. Null or
     * empty messages show nothing.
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

    /**
     * The time view is looked up on first use and after onStop has not cleared it.
     */
    private void setTimeText(String prompt) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(prompt);
        }
    }

    /**
     * -1 means no color was given, so the accent comes from the toolbar theme's control color when
     * that attribute resolves. The accent then colors the play, pause and stop icons through
     * SRC_IN and the title and time text.
     */
    private void applyThemeColors(final int toolbarAccentColor) {

        if (toolbarAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = toolbarAccentColor;
        }

        this.tintColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) this.findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

    }


    /**
     * Set only by the connection callback and cleared in onDestroy. Binding is asynchronous, so
     * code that reaches the service checks it first, directly or through isPlayingPlaylist.
     */
    private AudioService audioService;

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for TYPE_RINGTONE a phone radio. Each failure shows a long toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {

        // check if storage ready
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // check playlist contents exist
            if (playlist != null) {

                // get audio item
                final AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    // can only set non-stream items as ringtone
                    if (audioItem.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(Radio173193.this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio173193.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(Radio173193.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Radio173193.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio173193.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(Radio173193.this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the playlist cursor first. Only if the adapter has an item at that index and the
     * service is set does it hand over the playlist and start it with a play intent that carries
     * the index.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = listAdapter != null ? listAdapter.getItem(index) : null;
        if (audioItem != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
                startService(intent);
                // updateUiFromService sets the title only while this field is null, so clearing it
                // lets the new track's title appear.
                trackTitleView = null;    // redo findViewById if bound by intent

                // When unbound it binds with the same intent and the connection callback refreshes
                // the UI; when bound it refreshes now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUiFromService();
                }
            }
        }
    }

    /**
     * The text is also kept in statusText so it survives recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    /**
     * Request code for the write settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;


    /**
     * Keys in the shared preferences file returned by getPrefs.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
        }
        return getString(id);
    }

    /**
     * File name used by load, expand, save and the playlist load intent attached to
     * download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio173193_playlist.json";
    /**
     * Keys in the activity's own preferences, written by savePlaybackState; PREF_LIST_INDEX is
     * read back by refreshPlaylistView.
     */
    private static final String PREF_TRACK_INDEX = "currentTrack";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from a fresh expander as the manager's current one, then asks the
     * manager to expand the resource arrays into it and save afterward. Completion comes as
     * PLAYLIST_EXPANDED, and the refresh action shows progress until then.
     */
    private void startPlaylistExpand() {
        // start service to expand playlist
        final Intent expandIntent = new Intent("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio173193_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173193/radio_playlist_620622_614544_173193";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        // Repeat starts OFF here, while shuffle comes from getPlaylistMode.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio173193_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173193_track_files);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173193_track_titles);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173193_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173193_track_types);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        updateRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterward only swaps its playlist. It then scrolls
     * to the saved first visible row (0 by default) and tries an automatic start, preferring
     * AutoPlayTrack over track 0 for a fresh launch.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173193));
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // restore the adapter position
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // start playing if fresh load
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !isSamePlaylist). A track that is already playing is never restarted here, and a
                // paused service restarts only when it holds a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // Neither automatic start applies, so nothing is cleared. With a null service the
                // flags stay set and onServiceConnected uses them later.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * File named after AudioActivity, separate from the activity-scoped store that
     * savePlaybackState uses through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order: saved preference, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString(PREF_SHUFFLE_MODE, null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Does nothing without a layout manager. NO_POSITION, when no row is fully visible, is saved
     * as 0. The player state and current index are written only when a playlist exists.
     */
    private void savePlaybackState() {

        // save currently visible adapter position to shared prefs
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null) {
                    prefsEdit.putInt(PREF_LIST_INDEX, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        prefsEdit.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEdit.putInt(PREF_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    prefsEdit.commit();
                }
            }
        }
    }

    /**
     * Gates broadcasts and decides whether prev and next go to the service or only move the local
     * cursor.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false, which hides
     * the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Refresh menu item while the menu keeps it; null otherwise.
     */
    private MenuItem refreshItem;

    /**
     * Expands the refresh action view to show progress. If the menu is not built yet, the request
     * is remembered for onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    /**
     * The remembered request is dropped even when no item exists.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Acts only when the service holds this playlist. Active: title (while the view field is
     * null), time and the once-a-second poll if playing; inactive: 0:00. The buttons follow
     * isPlaying.
     */
    private void updateUiFromService() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps a single pending poll, so repeated calls do not
                        // stack timers.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the playlist is handed to the manager through its
     * static current playlist before the save starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.action.SAVE", null,
                this, Radio173193_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio173193_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hand the freshly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist(Playlist target) {
        // Returns early, leaving the service untouched, when the service's playlist differs from
        // the local one and is not the same list as target. Otherwise it moves target's index to
        // the item the service is playing, copies the service state and hands target over.
        if (audioService != null && target != null) {
            Playlist present = audioService.getPlaylist();
            if (present != null) {
                Playlist.prepare();
                if (!present.isEqualTo(playlist)) {
                    if (!present.isSamePlaylist(target)) {
                        return;
                    }
                    int newIndex = present.getCurrentIndex();
                    // The stored index is kept only if it still points at the item the service is
                    // playing. Otherwise the item is searched in target, then by its uri. Example:
                    // service index 4 no longer matching its item X, with X at 7 in target, gives
                    // index 7.
                    if (newIndex == -1 || !AudioItem.areSame(present.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem presentItem = audioService.getCurrentItem();
                        if (presentItem != null) {
                            newIndex = target.indexOf(presentItem);
                            if (newIndex == -1) {
                                newIndex = target.indexOfUri(presentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (target.isValidIndex(newIndex)) {
                        target.setCurrentIndex(newIndex);
                    }
                }
                target.playerState = audioService.getState();
            }
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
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
     * The group id picks the action in onContextItemSelected and the item id carries the position:
     * 6 info, 1 ringtone (also needs a phone), 2 notification, 3 alarm, 4 share. An invalid
     * position gets no entries and no header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, position, Menu.NONE,
                            R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasPhone()) {
                    contextMenu.add(1, position, Menu.NONE,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    contextMenu.add(2, position, Menu.NONE,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    contextMenu.add(3, position, Menu.NONE,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    contextMenu.add(4, position, Menu.NONE,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio173193_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the static helper with the "material" key whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // Back from the write settings screen, the storage step continues only if the
                // grant now exists; otherwise the pending request is dropped. super runs for every
                // request code.
                if (this.canWriteSettings()) {
                    // Both pending fields must be set: the type selects the ringtone kind and the
                    // index is the playlist position.
                    if (pendingRequestType != -1 && pendingItemIndex != -1) {
                        requestStoragePermission(pendingRequestType, pendingItemIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * play hands over the playlist and starts at its current index (0 without a playlist); pause
     * and stop send the matching action. prev and next reach the service only while it holds this
     * playlist; otherwise they move the local cursor and redraw, so a later play starts from
     * there.
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (this.isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {

                // move selection to enable safe restart
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            return;

        } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {

                // move selection to enable safe restart
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {

            // toggle shuffle mode
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {

            // cycle repeat modes
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
            switch (repeatMode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }

            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // the item id holds the playlist position
        int position = item.getItemId();
        // -1 is not a playlist position, so the item goes to super.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group id 6 is the track info entry added in onCreateItemContextMenu. The item id carries
        // the playlist position.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        // For 1 to 3, when settings can be written the storage step runs at once; otherwise the
        // write settings request comes first. Both keep type and position pending.
        switch (groupId) {

            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // An item with neither title nor uri falls back to the app name.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            // Download, then play: builds a play intent for this row, wraps it and a playlist load
            // intent in PendingIntents, and gives the play one to the cache service, directly or
            // through a DOWNLOAD intent, to fire after the download.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // With flags 0, an earlier PendingIntent that matches would be returned
                        // with its old extras, and extras do not count toward a match. Two play
                        // intents for different tracks would otherwise alias.
                        int uniqueRequestCode = IdGenerator.next();

                        Playlist listToPlay = Radio173193.this.playlist;
                        final String title = audioItem.title;

                        final Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null,
                                Radio173193.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (listToPlay != null) {
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", listToPlay.id);
                        }
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173193_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio173193_PlaylistManager.createLoadIntent(Radio173193.this,
                                PLAYLIST_FILENAME);
                        PendingIntent loadOperation = PendingIntent.getService(Radio173193.this,
                                IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", loadOperation);

                        PendingIntent autoplay = PendingIntent.getService(Radio173193.this, uniqueRequestCode,
                                intent, 0);
                        // A null PendingIntent means the service could not be targeted, so the
                        // user is told and nothing is downloaded.
                        if (autoplay != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoplay);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", autoplay);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        } else {
                            Toast.makeText(Radio173193.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Download only: the cache service is called directly when connected, otherwise
            // started with a DOWNLOAD intent without autoplay.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Cancel works only with a connected cache service; otherwise the item is still
            // consumed.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause applies only when the row is the current track of the service's playlist;
            // otherwise the item is consumed without effect.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    final Intent intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                return true;
            }
            // Resets a row's saved progress to 0. For the service's current row it also resets the
            // playback position; without a cache service only that row can be reset. The list is
            // redrawn after a reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Delete goes straight to the cache service when connected, otherwise through a DELETE
            // intent.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Cases 1 to 4 that break end here and count as handled even when a flag blocked the
        // action.
        return true;
    }

    /**
     * Order: inflate the controls into the stub, wire the buttons, set up the list, restore saved
     * state, read the launch intent, then pick a playlist source. There are three sources: the
     * manager is already loading, an expandable playlist is loaded through the manager, or the
     * playlist is built from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173193_activity_title);

        // reuse default controls
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // find play button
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

        // find playlist UI elements
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // recyclerView is used without a null check here and later, so the layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        boolean restoreShowingTrackInfo;
        if (bundle != null) {
            restoreShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoreShowingTrackInfo;
            // Keys match the ones written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");

            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                // A lookup still in flight counts as showing info, so the load below gets a zero
                // maximum age.
                restoreShowingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoreShowingTrackInfo = false;
        }

        // check if activity started from a notification
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (bundle == null) {
                // Read only on a fresh start, so a recreated activity does not start the track
                // again.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            // Automatic start applies to a fresh launch not opened from a notification.
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // autoplay on first run
        this.autoPlayPending = bundle == null && !fromNotification;

        // When the manager is already loading, a fresh start works out expandability from the
        // resource arrays, and the refresh action shows progress if an expansion is running. The
        // result arrives as a broadcast.
        if (Radio173193_PlaylistManager.isLoading(this)) {

            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio173193_track_types, R.array.Radio173193_track_files);
                needRefreshAction = this.playlistExpandable;
            }

            if (Radio173193_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }

        } else {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio173193_track_types, R.array.Radio173193_track_files);
            if (this.playlistExpandable) {

                needRefreshAction = true;

                // a maximum age of one day unless track info is being shown
                boolean autoRefresh = !this.showingTrackInfo && !restoreShowingTrackInfo;
                // One day maximum age normally; 0 while track info was showing or being fetched.
                loadPlaylist(autoRefresh ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {

                // load playlist directly from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The non-expandable path builds the playlist synchronously; if the service is not
                // bound yet, refreshPlaylistView leaves the automatic start to onServiceConnected.
                expander.path = "Radio173193/radio_playlist_620622_614544_173193";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Radio173193_track_files,
                        R.array.Radio173193_track_titles, R.array.Radio173193_track_descriptions,
                        R.array.Radio173193_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }
        // -1 takes colors from the theme; onToolbarSwatchReady may apply others later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // 2 is the info dialog, whose view is kept in trackInfoView for onPrepareDialog and
        // onSaveInstanceState; OK or cancel clears showingTrackInfo. 3 is an indeterminate
        // progress dialog whose cancel stops the running lookup and removes the dialog.
        switch (id) {
            case 2: {

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling only stops a lookup that exists; with none the dialog closes
                        // and the fields stay as they are.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Radio173193.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // When shareAsAction is set the share item is always shown in the toolbar with an icon;
        // otherwise it is removed.
        if (shareAsAction) {
            final MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needRefreshAction is set, and a progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                updateRefreshItem();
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

    @Override
    protected void onDestroy() {

        // A running lookup is cancelled so its callback does not post a dialog for a destroyed
        // activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumeEvent = true;
        // Repeat items without a playlist are not consumed and fall through to super; unknown ids
        // do the same.
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // refreshPlaylistView scrolls back to it.
                savePlaybackState();
                startPlaylistExpand();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:

                String nowPlayingText = "";
                // Prefers the service's now playing text unless it equals the no_track
                // placeholder, adding the uri for remote items. Without an active service it uses
                // the playlist's current item, and the app name is the last fallback.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    consumeEvent = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumeEvent = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumeEvent = false;
                }
                break;
            case R.id.goto_current_track:
                // no list item in this activity
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumeEvent = true;
                break;
            default:
                consumeEvent = false;
                break;
        }
        if (!consumeEvent) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and playback state whenever the screen leaves the foreground.
        savePlaybackState();

        activityPaused = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs each time a managed dialog is shown. For 2, each of artist, album, year, stream and
        // description shows its heading, divider and text only when the text is non-empty;
        // otherwise all three are GONE. The title falls back to track_has_no_title.
        if (id == 2) {

            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeaderLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeaderLabel != null) artistHeaderLabel.setVisibility(View.VISIBLE);
                    if (artistDivider != null) artistDivider.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeaderLabel != null) artistHeaderLabel.setVisibility(View.GONE);
                    if (artistDivider != null) artistDivider.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }

                View albumHeaderLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeaderLabel != null) albumHeaderLabel.setVisibility(View.VISIBLE);
                    if (albumDivider != null) albumDivider.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeaderLabel != null) albumHeaderLabel.setVisibility(View.GONE);
                    if (albumDivider != null) albumDivider.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }

                View yearHeaderLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeaderLabel != null) yearHeaderLabel.setVisibility(View.VISIBLE);
                    if (yearDivider != null) yearDivider.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeaderLabel != null) yearHeaderLabel.setVisibility(View.GONE);
                    if (yearDivider != null) yearDivider.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeaderLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeaderLabel != null) shoutcastHeaderLabel.setVisibility(View.VISIBLE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeaderLabel != null) shoutcastHeaderLabel.setVisibility(View.GONE);
                    if (shoutcastDivider != null) shoutcastDivider.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeaderLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeaderLabel != null)
                        descriptionHeaderLabel.setVisibility(View.VISIBLE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeaderLabel != null)
                        descriptionHeaderLabel.setVisibility(View.GONE);
                    if (descriptionDivider != null) descriptionDivider.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {

            // get the item whose info is requested
            final AudioItem audioItem = pendingItem;
            // Starts the lookup for the pending item. Live streams use a network lookup unless the
            // uri failed before; assets read metadata from a file descriptor; any other item uses
            // StreamInfoTask on its uri.
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {

                    if (hasNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 trackInfo) {
                                if (trackInfo == null) {
                                    // A null result records the uri, so the next request skips the
                                    // network and shows only the title.
                                    lastBadHtml = audioItem.uri;
                                }
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(streamCallback);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {audioItem.uri});
                        return;
                    }
                    // TrackInfo2.empty() is treated like no info by showTrackInfo, which compares
                    // against it by identity.
                    showTrackInfo(audioItem, TrackInfo2.empty());
                    // A uri that failed before shows the dialog right away with no stream info.
                    return;
                }

                // support local files or assets
                pendingItem = audioItem;
                final TrackInfoTask.Listener metadataCallback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 trackInfo) {
                        showTrackInfo(audioItem, trackInfo);
                    }
                };

                if (audioItem.isAsset()) {
                    final MetadataTask task = new MetadataTask(metadataCallback);
                    infoTask = task;

                    try {
                        String path = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        task.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        return;

                    } catch (IOException e) {

                        // When openFd fails the lookup is cleared and a null result is posted, so
                        // the info dialog shows the title alone.
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;

                        Handler handler = this.handler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(audioItem, null);
                                }
                            });
                        }
                        return;
                    }
                }

                final StreamInfoTask fileTask = new StreamInfoTask(metadataCallback);
                infoTask = fileTask;
                fileTask.execute(new String[] {audioItem.uri});
                return;
            }

            // With no pending item, the progress dialog is removed through a post.
            Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the request types passed by requestStoragePermission.
            // pendingItemIndex holds the playlist position saved when the request began.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending fields are cleared whatever the outcome, including for other request codes
        // handed to super.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload: the EXPANDED status expands again, SAVED reloads with
        // a one day maximum age, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Radio173193_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Keys mirror those read in onCreate; the pending item is parcelled so the lookup can be
        // seen as in flight after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // get scroll position to save it
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while info is showing; otherwise the
        // key stays unset and onCreate reads 0.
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onStart() {
        // Binding uses a START action with player type 3, and onServiceConnected finishes the
        // setup. Each receiver is created and registered only when null, matching onStop, which
        // unregisters and nulls it. The closing UI refresh does nothing while audioService is
        // null.
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to audio service and connect to broadcasts
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // update ui from service
        updateUiFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless a save is already running.
        if (this.playlistExpandable && !Radio173193_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The blink stops and the time view is left visible so it cannot stay hidden.
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // unbind from audio service and disconnect from broadcasts
        if (serviceBound || serviceBinding) {
            // Unbinds when either flag is set, including a binding that has not connected yet.
            unbindService(audioConnection);
            serviceBound = serviceBinding = false;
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

        // drop current ui objects
        trackTitleView = null;
        // Views are dropped so the next start looks them up again.
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // A primary color of -1 leaves the background alone; the accent goes to applyThemeColors,
        // where -1 means use the theme.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives playback broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // ignore broadcasts while not playing playlist
            if (!isPlayingPlaylist()) {
                // Broadcasts about another playlist are dropped, so the controls reflect only this
                // screen's playlist.
                return;
            }

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing sets the title from the service, shows the buttons as playing,
                    // stops the blink and resets progress to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {

                        if (seekBar == null) {
                            // The seek bar is looked up only in the stopped case.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // display zero time
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // keep the no track placeholder
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing refreshes from the service, which restarts the position poll, then
                    // stops any pause blink.
                    case Playing: {

                        updateUiFromService();

                        updatePlayPauseButtons(true);

                        if (blinkTask != null && currentTimeView != null) {
                            blinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {

                        // Paused starts the blink; the poll stops by itself because isPlaying is
                        // now false.
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Non-empty text while stopped blanks
                // the title unless it already shows the placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService
                        .getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                // Errors replace the title; a missing message leaves it as it is.
                if (errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // hand the playlist to the service if it has none or the same one
                boolean autostart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // autostart was computed before the field is replaced below, so it compares the
                // service's playlist with the old one. Repeat is reset to OFF and shuffle comes
                // from getPlaylistMode. The loaded playlist is then synced to the service, shown,
                // saved back through the manager, and the UI and blink are refreshed.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio173193_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (autostart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateUiFromService();

                    // start blinking timer if paused
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No saved playlist exists, so it is built again from the resource arrays.
                startPlaylistExpand();

            } else if ("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // hand the playlist to the service if it has none or the same one
                boolean autostart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // Same hand-over as the loaded case, without the save and UI refresh; the refresh
                // progress then ends.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist managerPlaylist = Radio173193_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (autostart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();

            } else if ("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING hides the
                    // refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Walks the playlist in the background and reconciles each downloaded item's cache record with
     * the files on disk and with the service's playback, returning whether anything changed.
     * Cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list this task reads.
         */
        Radio173193 radio;

        @Override
        protected final Object doInBackground(Object[] parameters) {

            Playlist currentPlaylist = radio.playlist;
            boolean listChanged = false;
            if (currentPlaylist != null && radio.cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // get current audio item if service is alive
                if (radio.audioService != null) {
                    boolean activePlaylistIsShowing = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // With another playlist active the comparison item is AudioItem.empty(), so no
                    // row counts as current.
                    AudioItem currentItem = activePlaylistIsShowing ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            final boolean isCurrentItem = item.matches(currentItem);
                            if (radio.cacheService.isDownloaded(path)) {
                                CacheItem cacheItem = radio.cacheService.getItem(path);
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when storage is not available or
                                    // the cached file is gone.
                                    if (!(storageAvailable && radio.isCachedFilePresent(cacheItem.fileName))) {
                                        // Cleared only when storage is unavailable or the file is
                                        // gone; a present file leaves the flag set.
                                        radio.cacheService.setCached(path, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // check if download succeeded
                                    if (storageAvailable && radio.isCachedFilePresent(cacheItem.fileName)) {
                                        // A finished download becomes cached if its file exists,
                                        // otherwise the record returns to NONE.
                                        radio.cacheService.setCached(path, true);
                                    } else {
                                        radio.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }

                                // start downloads if enabled
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items start downloading when downloads are allowed.
                                // PLAYING or STREAMING marks left on rows that are not the
                                // service's current item become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylistIsShowing || !isCurrentItem)) {
                                    radio.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // check status for current item
                            if (activePlaylistIsShowing && isCurrentItem) {
                                // The current row gets STREAMING, PLAYING or PAUSED from the
                                // service; any other service state goes to the next row with
                                // continue and leaves the status unchanged.
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheService = radio.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = radio.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    cacheService = radio.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                cacheService.setStatus(path, cacheState);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; playback states are left as they
                    // are.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (!radio.cacheService.isDownloaded(path)) {
                                continue;
                            }

                            CacheItem cacheItem = radio.cacheService.getItem(path);
                            if (cacheItem.cached) {
                                if (storageAvailable && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.cacheService.setCached(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                // check if download succeeded
                                if (storageAvailable && radio.isCachedFilePresent(cacheItem.fileName)) {
                                    radio.cacheService.setCached(path, true);
                                } else {
                                    radio.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                }
                            }
                            listChanged = true;
                        }
                    }
                }
            }

            // The result is boxed because the task uses untyped generics.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and some record changed.
            if (!isCancelled() && listChanged.booleanValue() && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Clears the track info fields before a lookup's result fills them. */
    void clearTrackInfo() {
        trackInfoTitle = null;
        trackInfoAlbum = null;
        trackInfoArtist = null;
        trackInfoYear = null;
        trackInfoShoutcast = null;
        trackInfoDescription = null;
    }

    /** Shows the track info fields in the info dialog's views, once the dialog has them. */
    void updateTrackInfoViews() {
        // Does nothing before onCreateDialog(2) has inflated the view. Each id must be in
        // audio_track_info, as the lookups are cast and used directly.
        if (trackInfoView != null) {
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
            ((TextView) trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
            ((TextView) trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
            ((TextView) trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
            ((TextView) trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
            ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
        }
    }

    /** Removes the info dialog, so the next showDialog(2) builds it afresh. */
    void dismissTrackInfoDialog() {
        // trackInfoView keeps pointing at the old view until onCreateDialog(2) runs again.
        removeDialog(2);
    }

}
