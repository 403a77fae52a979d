/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, while
 * AudioCacheService tracks downloaded copies and a separate playlist manager service loads,
 * expands and saves the list. onCreate either asks the manager to load the saved list or builds
 * one straight from resource arrays. The manager answers with local broadcasts that
 * PlaylistManagerReceiver handles: it installs the list, reconciles it with the service through
 * syncServicePlaylist and refreshes the adapter. AudioServiceReceiver and the progressUpdater
 * runnable keep the title, elapsed time, seek bar and play/pause buttons in step with the service,
 * but only while isPlaybackActive finds the service on this activity's playlist. onStart binds the
 * service and registers the receivers before any broadcast can arrive, and onStop undoes both.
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

import com.mivorio.dev614544.app620622.AudioService.PlaybackState;
import com.mivorio.dev614544.app620622.Playlist.AdvanceMode;
import com.mivorio.dev614544.app620622.Playlist.RepeatMode;
import com.mivorio.dev614544.app620622.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the item-click and context-menu
 * callback of the AudioListAdapter it creates in updateList. The adapter therefore reports row
 * taps and long presses back into playTrack and onCreateItemContextMenu.
 */
public class Radio173215 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Dialog ids for showDialog and removeDialog. This one shows the collected track details,
     * taken from the trackInfo* fields by onPrepareDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Indeterminate progress dialog shown while a metadata lookup runs. onPrepareDialog starts the
     * lookup, and showTrackInfo removes this dialog when the result arrives.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It differs
     * from 1, 2 and 3, which are reused as storage-permission request codes.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * -1 means not yet resolved. onCreate replaces it with AppInfo.getAccentColor, and the share
     * text passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    static private boolean ready = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable queries it.
     */
    private static MivorioActivity.ActivityHelper activityChecker = new MivorioActivity.ActivityHelper();
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitle last wrote. Receivers compare it with the no_track string to
     * decide whether to blank the title, and it is saved in the instance state so a recreated
     * activity shows the same text.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop, so a cache reconciliation never outlives the visible
     * activity.
     */
    private CacheSyncTask trackInfoTask;
    /**
     * The inflated info-dialog layout. It is kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is reset to 0 for each new result and saved and
     * restored across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Holds the multi-line listener statistics text built in showTrackInfo. An empty value hides
     * that section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. A non-null value in the saved state tells onCreate
     * that a lookup was in progress, which makes it reload the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose lookup gave no info. isNewUrl compares against it, so
     * asking again for that stream skips the network task. volatile because it is written inside
     * posted runnables and read elsewhere.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. The first chance to act
     * on it, in onServiceConnected or updateList, plays track 0 if the service is idle, then
     * clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. Only expandable playlists need one.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen. onPrepareDialog fills the dialog only
     * when it is set, and OK or cancel resets it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataTask2 metadataTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * pendingType and pendingTrack together describe a ringtone request waiting for a permission;
     * -1 in either means none. Types 1, 2 and 3 mean ringtone, notification and alarm, and the
     * type doubles as the storage-permission request code.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences in onStart. This is separate from the value 3 that this
     * class writes into audioService.playerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by showToast, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private int mainColor = -536870913;
    private int altColor = -536870913;
    /**
     * audioBound becomes true in onServiceConnected. audioBinding is set when bindService is
     * called, so onStart does not bind twice and onStop knows an unbind is needed even before the
     * connection completes.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * Tracks the cache connection; onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags decide which context-menu entries are added and which context actions are
     * honoured. The ringtone, notification and alarm entries start disabled, while share starts
     * enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareVisible = true;
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its Looper is the main one. Track-info callbacks post their
     * dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation
     * so a rotation does not replay it. -1 means none, and the value is reset to -1 once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Binding callback for AudioService. After connecting, it decides whose playlist the service
     * follows and whether to start the auto-play track.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is expected to be a ServiceBinder. Its serviceRef.get() result is
            // null-checked in the steps below before use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // updateNowPlaying returns early unless the service is already on this playlist. This
            // call therefore matters only when the service was already following it.
            updateNowPlaying();
            // Resumes the blinking elapsed time when the service is paused on this activity's
            // list.
            if (audioService != null && isPlaybackActive() && audioService.getState() == PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this playlist. Auto-start is switched off, so
                // handing it over does not begin playback by itself.
                if (audioPlaylist == null || audioPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(audioPlaylist))
                {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                     {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                if (autoPlayTrack >= 0)
                {
                    // Plays only when the service is stopped, or paused on another playlist.
                    // Example: the service is paused on this same list, so the track is not
                    // restarted and the user's paused position is kept. Both auto-play markers are
                    // cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Same rule as above, but for a plain fresh launch, which starts from index 0.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            audioBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Switches the service to the shared cache file first, then merges this activity's own
            // cache file into it.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173215_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Dropping metadataTask with the connection keeps a task from holding on to the lost
            // service.
            metadataTask = null;
        }
    };
    // Toggles the visibility of the elapsed time on each tick.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // blinkVisible flips on each tick, so consecutive ticks alternate visible and
            // invisible. Callers that stop the timer set the view VISIBLE themselves so it is not
            // left hidden.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Returns "" when the item has neither title nor url, so callers fall back to the app name.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". The
            // parenthesis is added only when at least one of the three parts is non-empty.
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String album, artist, year;
                album = item.album;
                artist = item.artist;
                year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    text += " (";
                    if (hasAlbum)
                    {
                        text += album;
                        if (hasArtist)
                        {
                            text += ", " + artist;
                        }
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        text += artist;
                        if (hasYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                // Remote items add a space and their uri after the title, so the shared text
                // carries a playable address.
                if (item.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                // With no title the uri alone is used; a null or empty uri leaves the text empty.
                text = item.uri;
                if (text == null || text.length() <= 0)
                {
                    text = "";
                }
                else
                {
                    text = item.uri;
                }
            }
        }
        // The listening_to format is applied only to non-empty text, so an empty result stays
        // detectable by callers.
        if (text.length() > 0)
        {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Writes the mode to both the activity's playlist and the service's playlist, because they can
     * be different instances. It then saves the name under PLAYLIST_MODE so getShuffleMode can
     * recover it when neither playlist exists. A null or empty message, as the menu actions pass,
     * shows no toast.
     */
    private void setShuffleMode(ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Takes the mode from the activity's playlist first, then from the service, and finally from
     * the saved PLAYLIST_MODE preference, defaulting to SEQUENTIAL. ShuffleMode.valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        ShuffleMode mode = null;
        if(mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = ShuffleMode.SEQUENTIAL;
                SharedPreferences prefs = getPrefs();
                String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                if (saved != null)
                {
                    mode = ShuffleMode.valueOf(saved);
                }
            }
        }
        return mode;
    }

    /**
     * Sets the service through its setter and the activity's playlist by field, then saves the
     * mode name under REPEAT_MODE. Toast rules are the same as in setShuffleMode.
     */
    private void setRepeatMode(RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Saves the request as pendingType and pendingTrack, then checks storage permission. If it is
     * missing, the request goes either through a rationale dialog or straight to the system, using
     * the type as the request code so that onRequestPermissionsResult knows which sound was meant.
     * If it is granted, the sound is saved at once and the pending pair is cleared.
     */
    private void requestRingtoneSave(int type, int position)
    {
        pendingType = type;
        pendingTrack = position;
        String manifestPermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, manifestPermission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, manifestPermission))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]
                                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // Uses pendingType, which still equals the type passed in unless
                                // another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Radio173215.this, permissions, pendingType);
                                break;

                            // Cancel, and any button other than OK, drops the pending request, as
                            // does dismissing the dialog.
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                String[] permissions = new String[]
                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        }
        else
        {
            // Maps type 1 to RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
            // TYPE_ALARM. Any other value saves nothing but still clears the pending pair.
            switch (type)
            {
                case 1:
                    saveToRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    saveToRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    saveToRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing maxAge in
     * milliseconds as the MAX_AGE extra. onCreate passes 0 when restoring a track-info lookup and
     * DateUtils.DAY_IN_MILLIS (86,400,000) otherwise. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.action.LOAD", null, this, Radio173215_PlaylistManager.class);
        String filename = "Radio173215_playlist.json";
        loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filename);
        loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * May be called from a track-info task callback, so the dialog work is posted to the handler.
     * The handler is created with the activity and runs on the main thread.
     * DIALOG_GETTING_TRACK_INFO is the progress dialog being replaced.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clears both fields before posting, so a cancel of the progress dialog arriving meanwhile
        // finds no task to cancel.
        this.infoTask = null;
        this.trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Radio173215.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String separator = System.getProperty("line.separator");
                    // Compares by identity with the shared TrackInfo2.empty() instance. Both that
                    // instance and null mean no result, leaving just the item title and no
                    // statistics.
                    if (info == null || info == TrackInfo2.empty())
                    {
                        Radio173215.this.trackInfoTitle = item.title;
                        Radio173215.this.trackInfoShoutcast = "";
                    }
                    else
                    {
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune". An empty song title leaves only the item
                        // title.
                        Radio173215.this.trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + separator + separator + info.getSongTitle()
                                : item.title;
                        int statusResId;
                        // A non-zero streamStatus is shown as online, zero as offline. The four
                        // lines after it list current and unique listeners, peak, maximum and
                        // bitrate.
                        if(info.streamStatus != 0)
                        {
                            statusResId = R.string.metadata_status_online;
                        }
                        else
                        {
                            statusResId = R.string.metadata_status_offline;
                        }
                        Radio173215.this.trackInfoShoutcast = getString(statusResId) + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are blanked because this path fills only title,
                    // statistics and description. Values from an earlier dialog must not leak into
                    // this one.
                    Radio173215.this.trackInfoArtist = "";
                    Radio173215.this.trackInfoAlbum = "";
                    Radio173215.this.trackInfoYear = "";
                    Radio173215.this.trackInfoDescription = item.description;
                    Radio173215.this.trackInfoScrollY = 0;
                    Radio173215.this.showingTrackInfo = true;
                    Radio173215.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                    // A failed lookup records the uri, so the next request for the same live
                    // stream skips the network task (see isNewUrl).
                    if (info == null || info == TrackInfo2.empty())
                    {
                        Radio173215.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Forgets the finished lookup and its item, as showTrackInfo does.
     */
    void clearTrackInfo()
    {
        this.infoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * The info dialog opens scrolled to its top.
     */
    void prepareTrackInfoDialog()
    {
        this.trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog, so the next showDialog builds its views from the fields.
     */
    void refreshTrackInfoViews()
    {
        removeDialog(DIALOG_SHOW_TRACK_INFO);
    }

    /**
     * This preferences file is named after the audio activity class and holds the shuffle and
     * repeat modes. It is separate from the activity-private getPreferences file, which holds the
     * list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * OK and Cancel share one listener, which switches on the button id. Back or an outside touch
     * goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder btnBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        btnBuilder.setMessage(message);
        btnBuilder.setPositiveButton(android.R.string.ok, listener);
        btnBuilder.setNegativeButton(android.R.string.cancel, listener);
        btnBuilder.setOnCancelListener(cancelListener);
        btnBuilder.create().show();
    }

    /**
     * Pause is shown only when the caller says it is playing and the service is on this activity's
     * playlist; otherwise play is shown. A service playing another list therefore still shows the
     * play button here.
     */
    private void setPlayPauseVisible(boolean playing)
    {
        boolean isPlaying = (playing && isPlaybackActive());
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for null and for the stream whose last lookup failed, so both skip the network
     * request.
     */
    private boolean isNewUrl(String address)
    {
        return address != null && !address.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package. The result comes back through onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST, which resumes the request if the permission was granted.
     */
    private void requestWriteSettings(final int type, int position)
    {

        pendingType = type;
        pendingTrack = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    // Hands the given playlist to the audio service, carrying over the service's current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds the activity's current playlist object, the index
                // is not recomputed. Only the player state is copied below.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing an unrelated playlist is left alone. The method returns
                    // without handing over the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keeps the service's index when it still points at the item being played.
                    // Otherwise it searches the new list by item, then by uri. Example: the
                    // service plays item X, which sits at index 4 of the reloaded list, so index
                    // becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state into the new list, so savePrefs records it.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist at all, which then simply adopts the
            // new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyColor(int color)
    {
        // -1 means use the control colour of the theme's toolbar style. If that style attribute is
        // missing, mainColor keeps its previous value.
        if (color == -1)
        {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                mainColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, attr));
            }
        }
        else
        {
            mainColor = color;
        }
        // altColor defaults to mainColor and is replaced by the theme's accent when the toolbar
        // style exists. Only mainColor tints the views below.
        altColor = mainColor;
        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            altColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), mainColor);
        }
        ImageView tintView = (ImageView) findViewById(R.id.play);
        if (tintView != null)
        {
            tintView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        tintView = (ImageView) findViewById(R.id.pause);
        if (tintView != null)
        {
            tintView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(mainColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(mainColor);
        }
        tintView = (ImageView) findViewById(R.id.stop);
        if (tintView != null)
        {
            tintView.setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean hasTelephony()
    {
        // A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE reports
        // false, which hides and refuses the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
        {
            return true;
        }
        int phoneType = telephonyManager.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on storage
     * and with what the service is playing. onPostExecute refreshes the adapter only when a record
     * changed. The activity field must be assigned before execute, because doInBackground reads
     * through it without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio173215 activity;

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A cancelled task leaves the adapter untouched even if records changed.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Storage availability and the download policy are read once per run and applied
                // to every item.
                boolean hasSD = NetworkState.isStorageAvailable();
                boolean autoCache = NetworkState.isDownloadAllowed();
                boolean playingThis = false;
                AudioItem currentItem = AudioItem.empty();
                String url;
                CacheItem cacheItem;
                CacheItem.CacheState itemState;
                int size;
                if (activity.audioService != null)
                {
                    // playingThis says whether the service's list is this one. When it is not,
                    // currentItem stays empty so that no row counts as playing.
                    playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            url = audioItem.uri;
                            boolean playing = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                cacheItem = activity.audioCacheService.getItem(url);
                                // A record flagged cached loses the flag when storage is missing,
                                // the file name is empty or the file is gone.
                                if (cacheItem.cached)
                                {
                                    boolean fileReady = false;
                                    fileReady = hasSD && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileReady)
                                    {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileReady = false;
                                    fileReady = hasSD && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileReady)
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                itemState = cacheItem.state;
                                // QUEUED items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (autoCache && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingThis || !playing)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. This runs whether or not the
                            // item was ever downloaded.
                            if (playingThis && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run. Playing states are
                    // not touched.
                    size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            url = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean fileReady = false;
                                    fileReady = hasSD && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileReady)
                                    {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileReady = false;
                                    fileReady = hasSD && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileReady)
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Handles the manager's broadcasts: a loaded or expanded list replaces the current
            // one, a missing saved list triggers expansion from resources, and errors may stop the
            // spinner.
            final String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it answers whether the service was
                // following this activity's old list, or had none. Only then is the new list
                // forced onto the service.
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF on each load. Shuffle is read through getShuffleMode
                // while the old playlist is still in place, so the current shuffle setting carries
                // over.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio173215_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciles the service's current track into the loaded list before the
                    // adapter sees it. savePlaylist then republishes this list to the manager and
                    // writes it.
                    syncServicePlaylist(playlist);

                    updateList();
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Restarts the blinking elapsed time if the service is paused on the newly
                    // installed list.
                    if (audioService != null && isPlaybackActive() && audioService.getState() == PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list was usable, so the list is rebuilt from the resource arrays. That
                // answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio173215_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateList();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not an expanded playlist was available.
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String loadStatus = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (loadStatus != null)
                {
                    // PlaylistStatus.valueOf throws for an unknown name. Only an expansion error
                    // stops the spinner; load and save errors are ignored here.
                    PlaylistStatus status = PlaylistStatus.valueOf(loadStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this activity's playlist, so another
            // list's playback does not disturb these controls.
            if (!isPlaybackActive())
            {
                return;
            }
            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action))
            {
                String extra = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(extra);
                switch (state)
                {
                    // Stopped resets the seek bar and time to 0:00, shows play and stops blinking
                    // with the time left visible. It blanks the title unless the title already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayPauseVisible(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        setPlayPauseVisible(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows the play button and starts the blinking time, which Playing,
                    // Stopped and Preparing stop again.
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing takes the title from the service and already shows pause. Time and
                    // seek bar are reset to zero for the new track.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                }
                // Rows show per-item playback state, so the whole list is redrawn after each state
                // change. recyclerView is assumed set, since onCreate assigns it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0. The value goes to the seek bar
                    // when one has been found, and always to the time text.
                    position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, a
                // non-empty text is blanked unless the title currently reads no_track, matching
                // the Stopped branch.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title. A missing message leaves the title as it
                // was.
                String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view cannot be found, so the saved state still
        // carries the latest text.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String timeString)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws. Callers pass
     * only these constants.
     */
    private String getRingtoneLabel(int ringtoneType)
    {
        String typeLabel;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeLabel;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid position, not a
     * live stream. The ringtone type additionally needs hasTelephony to be true, while
     * notification and alarm sounds need only the earlier checks. Each failure shows a long toast
     * instead of starting the service.
     */
    private void saveToRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range position yields null and gets the could-not-get-item toast
                // rather than an exception.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (item.type.isLiveStream())
                    {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime check for writing system settings, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Publishes the activity's playlist through setCurrentPlaylist before starting the SAVE
     * request, for the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.action.SAVE", null, this, Radio173215_PlaylistManager.class);
        String filename = "Radio173215_playlist.json";
        saveIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filename);
        Radio173215_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private static String getAnalyticsEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes, such as a row without an adapter position, are ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        String title = getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action and the item id encodes the list position;
     * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
     * the ringtone entry also needs hasTelephony to be true.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info. Groups 1 to 4 below are ringtone, notification sound,
                // alarm sound and share, each added only when its flag allows it.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio173215_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The list of parent activity class names comes from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Publishes a skeleton playlist from the expander with the path, modes and owner class set. It
     * then asks the manager to fill it from the four resource arrays and save it to the playlist
     * file afterwards. The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173215_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path ="Radio173215/radio_playlist_620622_614544_173215";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio173215_PlaylistManager.setCurrentPlaylist(
                expander.build());
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173215_track_files);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173215_track_titles);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173215_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173215_track_types);
        String filename = "Radio173215_playlist.json";
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filename);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared helper with the "material" key.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns from the system write-settings screen. If the permission is now granted and a
        // request is still pending, the flow continues into the storage-permission step. Otherwise
        // the pending request is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingType != -1 && pendingTrack != -1)
                {
                    requestRingtoneSave(pendingType, pendingTrack);
                }
            }
            else
            {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int viewId = v.getId();
            if (viewId == R.id.play)
            {
                // Play hands this playlist to the service and starts it at the playlist's current
                // index, or 0 with no playlist. Without a bound service the tap does nothing.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    String title = getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // While the service follows this list, previous and next are sent to it. Otherwise
                // only the local playlist cursor moves and the rows are redrawn, without starting
                // playback.
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlaybackActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF. Each tap cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode
                        : RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        mode = RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id holds the list position given when the menu was built, and the group id
        // selects the action. An id of -1 is passed to the superclass.
        int pos = menuItem.getItemId();
        if (pos != -1)
        {
            int groupId = menuItem.getGroupId();
            Intent intent = null;
            switch (groupId)
            {
                // Sound entries need write-settings permission first and storage permission
                // second. Either step may open a dialog, and the request resumes from
                // onActivityResult or onRequestPermissionsResult.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneSave(1, pos);
                        }
                        else
                        {
                            requestWriteSettings(1, pos);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneSave(2, pos);
                        }
                        else
                        {
                            requestWriteSettings(2, pos);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestRingtoneSave(3, pos);
                        }
                        else
                        {
                            requestWriteSettings(3, pos);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareEnabled)
                    {
                        String text = "";
                        if (playlist != null)
                        {
                            AudioItem item = playlist.getItem(pos);
                            if (item != null)
                            {
                                text = getListeningText(item);
                                // When getListeningText gives nothing, the share text falls back
                                // to "listening to" plus the app name.
                                if (text.length() == 0)
                                {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 6:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null)
                        {
                            // Only stores the item and opens the progress dialog. onPrepareDialog
                            // then starts the lookup for trackInfoItem.
                            trackInfoItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                case 11:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Downloads the track and plays it when done. A PLAY intent for this
                            // position is wrapped in a PendingIntent that also carries a
                            // PendingIntent for reloading the playlist file. Each gets its own
                            // request code from IdGenerator so the two do not replace each other.
                            int playRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", pos);
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio173215_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                            }
                            String filename = "Radio173215_playlist.json";
                            Intent loadIntent = Radio173215_PlaylistManager.createLoadIntent(this, filename);
                            int requestCode = IdGenerator.next();
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, loadIntent, 0);
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", autoPlayIntent);
                            requestCode = playRequestCode;
                            autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null)
                            {
                                // The bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent with the autoplay extras starts it.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(item.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                case 12:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                        {
                            // Download without autoplay; same direct-call or intent fallback as
                            // above.
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item.uri);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;

                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    return true;

                case 14:
                case 15:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(pos);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    if (audioService != null && playlist != null)
                    {
                        // Pause and stop act only on the row that is the service's current track
                        // on this playlist. Other rows consume the selection without effect.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos);
                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        return true;
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos);
                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                        return true;
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean refresh = false;
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(pos);
                        // Rewinds the current track in the service and zeroes its cached progress.
                        // For any other row only the cached progress is zeroed, and that needs the
                        // cache service. Rows are redrawn when anything was reset.
                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(
                                        playlist.getUri(pos), 0);
                            }
                            refresh = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(
                                    playlist.getUri(pos), 0);
                            refresh = true;
                        }
                        if (refresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;

                case 19:
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(pos);
                        if (item != null)
                        {
                            // Deletes the downloaded copy directly or through a DELETE intent when
                            // the cache service is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(item.uri);
                            }
                            else
                            {
                                Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Reached when an entry's feature is disabled or its preconditions failed. The
            // selection is still reported as handled.
            return true;
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        super.setToolbarTitle(R.string.Radio173215_activity_title);
        // Inflates the radio controls into the stub. setInflatedId(View.NO_ID) leaves the inflated
        // layout's own id in place, so music_controls is found again in onToolbarSwatchReady.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null)
        {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if(view == null)
            {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }
        // recreating and playlistCreated steer the playlist step below. A restored in-flight
        // lookup sets playlistCreated, which forces a fresh load with max age 0.
        boolean recreating = savedInstanceState != null;
        boolean playlistCreated = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                playlistCreated = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean startedFromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            if (savedInstanceState == null)
            {
                // The auto-play track is read only on first creation, and the notification flag is
                // read every time.
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            }
            startedFromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh launch that did not come from the notification auto-plays track 0.
        if (savedInstanceState != null || startedFromNotification)
        {
            autoPlayPending = false;
        }
        else
        {
            autoPlayPending = true;
        }
        // If the manager is already loading or expanding, no new request is made, because its
        // broadcast will deliver the list.
        boolean loadingOrExpanding = Radio173215_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadingOrExpanding)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio173215_track_types, R.array.Radio173215_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Expandable lists are loaded from the saved file: max age 0 when a track-info
                // dialog or lookup is being restored, otherwise one day.
                loadPlaylist(showingTrackInfo || playlistCreated ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A non-expandable list is built synchronously from the resource arrays and shown
                // at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173215/radio_playlist_620622_614544_173215";
                Playlist.PlaylistExpander tracks = expander.fromResources(
                        this, R.array.Radio173215_track_files, R.array.Radio173215_track_titles,
                        R.array.Radio173215_track_descriptions, R.array.Radio173215_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                updateList();
            }
        }
        else
        {
            if (!recreating)
            {
                // On a fresh start with the manager busy, the flags are recomputed; a recreation
                // keeps the restored ones. The spinner shows only while expansion is running.
                playlistExpandable =  Playlist.isExpandable(this,
                        R.array.Radio173215_track_types, R.array.Radio173215_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio173215_PlaylistManager.isExpanding(this))
            {
                showRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 selects the theme's toolbar control colour until onToolbarSwatchReady supplies one.
        applyColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is stored so onPrepareDialog can fill it for each showing and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dlg = new ProgressDialog(this);
                String text = getString(R.string.getting_track_info);
                dlg.setMessage(text);
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running lookup and forgets its item. Without a task
                        // the dialog is simply dismissed by the cancel.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            Radio173215.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dlg;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible the share item is pinned to the toolbar with its icon; otherwise
        // it is removed.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when a refresh action is needed. A spinner requested
        // earlier is replayed now that the item exists.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any lookup so its callback does not post dialogs to a destroyed activity, and
        // stops the blink timer.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share)
        {
            String text = "";
            // With an active service, the share text uses its now-playing text, skipping no_track,
            // followed by the uri for remote items. Otherwise it uses the playlist's current item.
            // Example: now-playing "Morning Show" gives "listening to Morning Show" in the
            // listening_to format.
            if (audioService != null && audioService.isActive())
            {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += current.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = getListeningText(playlist.getCurrentItem());
            }
            if (text.length() == 0)
            {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.repeat_mode_off)
        {
            // Repeat entries apply only when a playlist exists. Shuffle entries always apply,
            // because setShuffleMode also saves the preference.
            if (playlist != null)
            {
                RepeatMode mode = RepeatMode.OFF;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                RepeatMode mode = RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                RepeatMode mode = RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off)
        {
            ShuffleMode mode = ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            ShuffleMode mode = ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // Saves the list position and player state before re-expanding the playlist from
            // resources.
            savePrefs();
            expandPlaylist();
            getAnalyticsEventName();
            String title = getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (!handled)
        {
            // Unhandled items return the superclass's answer.
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position, player state and current track whenever the activity leaves
        // the foreground.
        this.savePrefs();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView text;
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // Does nothing when the dialog is not meant to be shown or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }
                text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    String title;
                    // A null or empty title is replaced by the track_has_no_title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }
                    else
                    {
                        title = trackInfoTitle;
                    }
                    text.setText(title);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView value = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, statistics, description) shows its heading,
                // divider and value when the field is non-empty. All three views are hidden
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null)
                    {
                        value.setText(trackInfoArtist);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null)
                    {
                        value.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                value = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null)
                    {
                        value.setText(trackInfoAlbum);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null)
                    {
                        value.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                value = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null)
                    {
                        value.setText(trackInfoYear);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null)
                    {
                        value.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                value = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null)
                    {
                        value.setText(trackInfoShoutcast);
                        value.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null)
                    {
                        value.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                value = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (value != null)
                    {
                        value.setText(trackInfoDescription);
                        value.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, after layout,
                        // and only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (value != null)
                    {
                        value.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Picks a lookup for trackInfoItem. Live streams use StreamInfoTask2 unless the
                // same uri failed before, assets use MetadataTask on the asset file, and other
                // items use StreamInfoTask. Each reports to showTrackInfo.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    TrackInfoTask.Listener listener;
                    if (item.type.isLiveStream())
                    {
                        if (isNewUrl(item.uri))
                        {
                            trackInfoItem = item;
                            listener = new TrackInfoTask.Listener()
                            {
                                @Override
                                public void onTrackInfo(TrackInfo2 result)
                                {
                                    if (result == null || result == TrackInfo2.empty())
                                    {
                                        Radio173215.this.showTrackInfo(item, TrackInfo2.empty());
                                    }
                                    else
                                    {
                                        Radio173215.this.showTrackInfo(item, result);
                                    }
                                }
                            };
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            Radio173215.this.showTrackInfo(item, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo2 result)
                            {
                                if (result == null || result == TrackInfo2.empty())
                                {
                                    Radio173215.this.showTrackInfo(item, TrackInfo2.empty());
                                }
                                else
                                {
                                    Radio173215.this.showTrackInfo(item, result);
                                }
                            }
                        };
                        if (item.isAsset())
                        {
                            MetadataTask task = new MetadataTask(listener);
                            infoTask = task;
                            try
                            {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset paths get the playlist folder prefix. Example: folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(url);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // If the asset cannot be opened, the progress dialog is replaced
                                // with one built from the item's title and description alone.
                                e.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            Radio173215.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            Radio173215.this.trackInfoTitle = item.title;
                                            Radio173215.this.trackInfoShoutcast = "";
                                            Radio173215.this.trackInfoArtist = "";
                                            Radio173215.this.trackInfoAlbum = "";
                                            Radio173215.this.trackInfoYear = "";
                                            Radio173215.this.trackInfoDescription = item.description;
                                            Radio173215.this.trackInfoScrollY = 0;
                                            Radio173215.this.showingTrackInfo = true;
                                            Radio173215.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                {
                    // With no item to look up, the progress dialog is replaced by the info dialog
                    // built from the current fields.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Radio173215.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Radio173215.this.showingTrackInfo = true;
                            Radio173215.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    private void showRefreshSpinner()
    {
        // Expands the refresh action view when the menu exists; otherwise it remembers the request
        // for onCreateOptionsMenu.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner()
    {
        // Clears the remembered request too, so a later menu creation does not start a spinner.
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        int type = -1;
        // Request codes 1 to 3 are the types passed by requestRingtoneSave. A grant saves
        // pendingTrack as that sound, and the pending pair is cleared for every request code.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_RINGTONE;
                    saveToRingtone(pendingTrack, type);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    saveToRingtone(pendingTrack, type);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    type = RingtoneManager.TYPE_ALARM;
                    saveToRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists refresh on restart. A list in EXPANDED state is expanded again,
        // and a SAVED one is reloaded with a one-day max age.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio173215_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void savePrefs()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, using 0 when none is fully visible. updateList
            // scrolls back to it.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
            {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        // Player state and current index come from the activity's playlist, which
                        // syncServicePlaylist keeps in step with the service.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view only while it is showing.
        // Otherwise the field keeps its last value.
        if(showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private boolean isPlaybackActive()
    {
        // True only when the service is bound and holds the same playlist as this activity. Most
        // UI updates from the service are gated on this.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once. The binding flag prevents a second bind while the first is pending, and the
        // START intent asks the service for player type 3.
        if (!audioBound && !audioBinding)
        {
            audioBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered with LocalBroadcastManager only when not already registered,
        // and onStop unregisters it and nulls the field.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio173215_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Unbinds whenever a bind was started, even if not yet connected, and resets both flags so
        // onStart binds again.
        if (audioBound || audioBinding)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Drops cached views so the next updates look them up again. Pending progress callbacks on
        // the time view are removed.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int darkMutedDarkColor, int darkVibrantColor)
    {
        // -1 means no swatch colour; the controls then keep their background. applyColor treats -1
        // as the theme colour.
        if (darkMutedDarkColor != -1)
        {
            toolbarColor = darkMutedDarkColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColor(darkVibrantColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void updateList()
    {
        // Creates the adapter on first use and otherwise swaps in the new playlist. The list then
        // scrolls to the position saved by savePrefs.
        if (recyclerView == null)
        {
            return;
        }
        if(recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173215));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Auto-play needs both the playlist and a bound service. Otherwise the markers are kept
        // for onServiceConnected. The same stopped, or paused-on-another-list, rule applies as
        // there.
        if (playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Returning here leaves autoPlayPending untouched when there was nothing to
                // auto-play.
                return;
            }
            autoPlayPending = false;
        }
    }

    private void playTrack(int index)
    {
        if(playlist != null)
        {
            // The playlist's index is moved even when no service is bound, so the row selection
            // reflects the tap.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView lets updateNowPlaying rewrite the title, since it sets the
            // title only when that view is null.
            trackTitleView = null;
            if (!audioBound)
            {
                audioBinding = true;
                // If the service was not yet bound, binding with the PLAY intent makes
                // onServiceConnected refresh the display.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    private void updateNowPlaying()
    {
        if (audioService == null || !isPlaybackActive())
        {
            return;
        }
        // Shows the elapsed time, or 0:00 when the service reports -1 or is inactive. While
        // playing, it schedules progressUpdater one second later, removing any earlier copy first
        // so only one chain runs.
        if (audioService.isActive())
        {
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int time = audioService.getPosition();
            if (time != -1)
            {
                String timeString = TimeFormatter.format(time);
                setTimeText(timeString);
            }
            else
            {
                setTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
        else
        {
            setTimeText("0:00");
        }
        setPlayPauseVisible(audioService.isPlaying());
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Re-posts itself every 1000 ms while the service is playing. It uses the seek bar
            // when one has been found and the time view otherwise, and a position of -1 shows
            // 0:00.
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int time = audioService.getPosition();
                if (time != -1)
                {
                    seekBar.setProgress(time);
                    setTimeText(TimeFormatter.format(time));
                }
                else
                {
                    seekBar.setProgress(time);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                int time = audioService.getPosition();
                if (time != -1)
                {
                    setTimeText(TimeFormatter.format(time));
                }
                else
                {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
}
