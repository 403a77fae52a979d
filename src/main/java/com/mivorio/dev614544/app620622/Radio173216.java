/*
 * Shows a playlist of audio items in a RecyclerView and plays them through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle and repeat controls. The playlist is built from
 * resource arrays in one of two ways. When it counts as expandable, Radio173216_PlaylistManager
 * loads or expands it and reports back by local broadcast, and the receiver then replaces the
 * playlist field. Otherwise it is built at once in onCreate. The service reports playback state,
 * position and now-playing text as local broadcasts, which update the title, the time, the seek
 * bar and the buttons. onStart binds the player and registers the receivers, and onStop saves,
 * unbinds and unregisters them. Context menu actions open track-info dialogs, share text, drive
 * the audio cache, or set a track as a system sound after permission checks.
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
 * Implements the click and adapter callback interfaces, so the control buttons and the list
 * adapter call straight back into this activity with view ids and playlist positions.
 */
public class Radio173216 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
    /**
     * Starts as the -1 marker set in the constructor, and onCreate replaces it with the app accent
     * color. Both share fallbacks pass it to AppInfo.getAppName.
     */
    int accentColor;
    /**
     * Set only by onToolbarSwatchReady when the swatch color is not -1. It is then used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    private int statusColor;              // color of status icons and text
    private int toolbarThemeColor;        // toolbar theme color

    /**
     * Obtained in onCreate. The three receiver fields below double as registration flags: onStart
     * registers a receiver only while its field is null, and onStop unregisters it and sets the
     * field back to null.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Filled by playerConnection once the bind completes. onStop unbinds but keeps this reference,
     * and only onDestroy nulls it. It is null before the first connection, so every use checks it
     * first.
     */
    private AudioService audioService;
    /**
     * playerBound turns true in onServiceConnected. playerBinding turns true as soon as
     * bindService is called and is cleared only in onStop. onStart checks both, so it never issues
     * a second bind while one is pending or live.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    /**
     * autoPlayPending is true on a fresh launch that did not come from a notification.
     * autoPlayTrack holds the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * refreshPlaylistAdapter and playerConnection first sees both a playlist and the service acts
     * on them and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    private boolean retainingInstance;
    /**
     * Created in the constructor, which runs on the main thread, so posted runnables run there.
     * Lookup callbacks use it to show and remove dialogs.
     */
    private Handler handler;
    /**
     * -1 until onCreate reads the default display rotation.
     */
    private int displayRotation;

    /**
     * The metadata lookup behind the progress dialog. onPrepareDialog sets it. It is cleared when
     * a result arrives, and it is cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of dialog 2, inflated fresh each time onCreateDialog builds that dialog.
     * onPrepareDialog fills it, and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;
    /**
     * The item whose details are being fetched. The context menu sets it before showDialog(3). It
     * is saved as "GettingTrackInfo" so a lookup interrupted by recreation can restart, and it is
     * cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The trackInfo strings are what dialog 2 displays. A null or empty value hides the matching
     * heading, divider and text views. All of them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it from the live scroll
     * view, and onPrepareDialog re-applies it with a posted scrollTo. Every new result resets it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should be on screen. The dialog's OK button and cancel both clear it.
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Holds the uri of the last lookup that came back with no info, set by showTrackInfo or by the
     * download listener. onPrepareDialog skips a stream lookup for that same uri. It is volatile,
     * so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The constructor sets the three sound flags to false and the share flags to true. The
     * matching context menu entries are added, and their actions carried out, only while the flag
     * is set.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;

    /**
     * Found in onCreate. Several paths, including the state receiver and playTrack, call
     * getAdapter on it directly, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list being shown. It is replaced when PlaylistManager reports a loaded or expanded
     * playlist. When the service already plays the same playlist, it is replaced by the service's
     * own instance, so the adapter and the service then share one object.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides whether
     * onCreate goes through PlaylistManager or builds the list directly, and whether onRestart and
     * onStop talk to PlaylistManager. It is saved as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    private MetadataTask2 cacheDialogTask;
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Non-null only after cacheConnection has connected. Cache actions in the context menu fall
     * back to starting AudioCacheService with an intent while it is null, and cachedFileExists
     * returns false.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Toggles the time view on a timer so the time blinks while paused. It is started on pause,
     * and stopped on prepare, play, stop and destroy, each of which also forces the time visible
     * again.
     */
    private BlinkTimer progressBlinker;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * refreshMenuItem is non-null only while the options menu keeps the refresh item.
     * refreshNeeded decides whether the item is kept. refreshSpinning records a spinner request
     * made while the item did not exist yet, so onCreateOptionsMenu can apply it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    private boolean refreshSpinning;

    /**
     * Both fields are -1 when no sound request is pending. The request is 1, 2 or 3 (ringtone,
     * notification, alarm). The track index is the playlist position of the chosen track, which
     * setAsSound reads.
     */
    private int pendingPermissionRequest;
    private int pendingTrackIndex;

    private PlayerType playlistMode;
    /**
     * A single Toast that showToast reuses, so a new message replaces the text of the one on
     * screen instead of queuing another.
     */
    private Toast toast;
    /**
     * Last text passed to setTrackTitle, even when the view was missing. It is saved as
     * "StatusText" and re-applied in onCreate. The stop and now-playing handlers compare it with
     * the no_track string.
     */
    private String statusText;
    /**
     * Shared by every instance. isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;


    /**
     * Sets the defaults the lifecycle code depends on: -1 for the pending permission pair and the
     * autoplay track, the -1 accent marker, and stream as the player type. It also builds the
     * blink timer.
     */
    public Radio173216()
    {
        super();

        // 0xFFFFFFFF is -1, the value onCreate checks for. As a result, onCreate replaces it with
        // AppInfo's accent color.
        accentColor = 0xFFFFFFFF;

        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.playlistMode = PlayerType.STREAM;
        this.toast = null;

        // Both theme colors start equal. applyToolbarTheme, which onCreate calls with -1,
        // overwrites them from the toolbar theme.
        this.statusColor = 0xDFFFFFFF;
        this.toolbarThemeColor = 0xDFFFFFFF;

        this.playerBound = false;
        this.playerBinding = false;

        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        // Each tick applies the current blinkVisible and then flips it, so successive ticks
        // alternate between showing and hiding the time. Ticks do nothing until the time view has
        // been looked up.
        this.progressBlinker = new BlinkTimer(new Runnable() {
            public void run()
            {
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        this.blinkVisible = false;

        // A Handler built without a looper attaches to the constructing thread's looper, here the
        // main thread's.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
    }

    /**
     * Builds the share text. Title "Song" with album "A" and year "1999" gives "Song (A, 1999)",
     * followed by a space and the uri when the item has one. With no title, the uri is used alone.
     * The result is wrapped in the listening_to string, and is empty when there is no text.
     */
    private String buildTrackText(AudioItem item)
    {
        String result = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // The parenthesis is added only when at least one of album, artist and year is
                // present, with ", " placed only between the parts that exist. Title "Song" with
                // artist "B" and year "1999" but no album gives "Song (B, 1999)".
                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += album;

                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Only remote items carry their uri into the text, so a local file shares just its
                // title and details.
                if (item.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += item.uri;
                }

                result = title;
            }
            else
            {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    result = item.uri;
                }
            }
        }

        // Any non-empty result is wrapped as the argument of the listening_to format string. An
        // empty string tells callers to use their own fallback.
        return (result.length() > 0) ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Codes 1, 2 and 3 are the ones setSoundWithPermission uses. Each maps to a RingtoneManager
     * type and calls setAsSound with the stored track index, but only when the first result is a
     * grant. Android delivers empty arrays when a request is interrupted, which counts as a
     * denial. The pending pair is reset afterwards for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
        case 2:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
        case 3:
            {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Stores the request code and track index in fields first, because both the dialog callbacks
     * and onRequestPermissionsResult read them from there. There are three outcomes. With storage
     * permission already held, the sound is set now. When Android wants a rationale, an
     * explanation dialog is shown first. Otherwise the permission is requested directly.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        this.pendingPermissionRequest = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code doubles as the permission request code,
                                // so the answer reaches the matching case of
                                // onRequestPermissionsResult, which calls setAsSound with the
                                // stored index.
                                ActivityCompat.requestPermissions(Radio173216.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                // pendingPermissionRequest will be reset in onRequestPermissionsResult()
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else
            {
                // No rationale is needed. The pair stays set until onRequestPermissionsResult
                // consumes and clears it.
                ActivityCompat.requestPermissions(Radio173216.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // We have permission to write to external storage, continue
            switch (requestCode)
            {
            case 1:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load this screen's saved JSON playlist, passing the age
     * limit in milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the receiver answers the latter by expanding the playlist afresh.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.action.LOAD",
                null, this, Radio173216_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
                "Radio173216_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Takes the result of a live-stream lookup and forgets the task at once. The dialog work is
     * posted to the handler, so it runs on the main thread even when this is called from a lookup
     * callback. A null result, or the shared TrackInfo2.empty() instance, means no stream details:
     * only the title and description show, and the item's uri goes into lastBadHtml.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    removeDialog(3);

                    String shoutcast = "";

                    // Compared by identity, so only the shared empty instance counts as empty. Any
                    // other info object, even one with blank fields, produces the status block.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0)
                        {
                            // With item title "Radio X" and song title "Tune", the title text
                            // becomes "Radio X", a blank line, then "Tune".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines joined by the system line separator: online or offline
                        // (streamStatus not 0 means online), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast = getString(
                                info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll so the new content opens at its top. showDialog(2) reuses
                    // any existing dialog, and onPrepareDialog refills it from these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    if ((info == null) || (info == TrackInfo2.empty()))
                    {
                        lastBadHtml = item.uri;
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
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The info dialog opens scrolled to its top.
     */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog, so the next showDialog builds its views from the fields.
     */
    void refreshTrackInfoViews()
    {
        removeDialog(2);
    }

    /**
     * AudioService state receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Drops every broadcast unless the service is playing this screen's playlist. Broadcasts
         * that arrive before the bind or while another playlist plays therefore change nothing
         * here.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");

                // Enum.valueOf throws when the extra is null or is not one of the constant names,
                // so the service must send the exact PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                // On prepare, blinking stops and the time is forced visible, since a blink tick
                // may have left it hidden. The progress and time then restart from 0:00.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    if (progressBlinker != null && timeCurrentView != null)
                    {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Stopped:
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayButtons(false);
                    if (progressBlinker != null && timeCurrentView != null)
                    {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    // A stop clears the title unless it already shows the no_track text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // syncPlayerUi refreshes title and time and restarts the once-a-second
                    // position updates.
                    syncPlayerUi();
                    updatePlayButtons(true);
                    if (progressBlinker != null && timeCurrentView != null)
                    {
                        progressBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayButtons(false);
                    if (progressBlinker != null)
                        progressBlinker.start();
                    break;
                default:
                    break;
                }

                // Every state change redraws the whole list, so the rows pick up the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 when absent. It moves the seek bar, when
                    // there is one, and is formatted by TimeFormatter for the time text.
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows the no_track string. Text that arrives while the
                // service is stopped blanks the title instead, unless the title already shows
                // no_track. In that case the new text is shown.
                String text = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() ==
                        AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))
                        )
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
                // The error message takes the title slot. A broadcast without a message leaves the
                // title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * SetRingtoneService results receiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the results of the load, expand, save and error requests sent to PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the playlist shown until now. It is also true when the service holds no
                // playlist at all.
                boolean serviceUsesOurPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded playlist gets repeat OFF and the current shuffle mode. getPlaylistMode
                // runs before the field is replaced, so it reads the old playlist's mode, then the
                // service's, then SEQUENTIAL.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio173216_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // Adopts the loaded list, hands it to the service through
                    // updateServicePlaylist, rebinds the adapter, and asks PlaylistManager to save
                    // it back before syncing the controls.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();

                    if (serviceUsesOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();

                    // If the service is paused on this playlist, the time starts blinking, as the
                    // player connection does on connect.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                        {
                            progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy was found, so the playlist is expanded from the resource
                // arrays. expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the loaded case but neither saves nor syncs the controls, since
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops whether or not a playlist came back.
                boolean serviceUsesOurPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio173216_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    updateServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    if (serviceUsesOurPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // an expansion error needs handling here, because only it has a spinner to
                    // stop.
                    PlaylistStatus plStatus = PlaylistStatus.valueOf(status);

                    switch (plStatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it was playing. When
     * the service holds a playlist that is not equal to the one shown but is the same playlist as
     * newPlaylist, the service's current item is located in newPlaylist and made current. When the
     * service holds a different playlist, nothing changes. Otherwise the service's state is copied
     * into newPlaylist and the service receives it.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // First trusts the service playlist's own index when it still points at the
                    // service's current item. Otherwise it searches newPlaylist for the item and
                    // then for its uri. With no current item, found is -1.
                    int found = servicePlaylist.getCurrentIndex();
                    if (found == -1 || !AudioItem.areSame(servicePlaylist.getItem(found), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            found = newPlaylist.indexOf(currentItem);
                            if (found == -1)
                            {
                                found = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            found = -1;
                        }
                    }

                    // Only a valid index is applied. When the track is not found, newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(found))
                    {
                        newPlaylist.setCurrentIndex(found);
                    }
                }
                // Copies the service's playback state into the playlist, so savePlaylistState can
                // store it with the "playerState" key.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the path is non-empty, and the file that
     * getFilePath resolves it to exists on disk.
     */
    private boolean cachedFileExists(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Background pass that reconciles cache records with the files on disk and with the current
     * playback. The activity field must be set before execute, because doInBackground reads
     * everything through it. It returns a Boolean telling whether any record changed, and the
     * loops stop early once the task is cancelled, as onStop does.
     */
    final class PlaylistCacheTask extends AsyncTask
    {
        Radio173216 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Storage availability and the auto-download setting are read once per run, not
                // per item.
                boolean cacheOption = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.empty() replaces its
                    // current item, and samePlaylist also guards the playback-state update further
                    // down.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isTrack = item.matches(serviceTrack);

                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(url);
                                // A record flagged cached whose file is gone, or whose storage is
                                // unavailable, is unflagged. A downloaded record that is not
                                // flagged becomes cached when its file exists and is reset to NONE
                                // when it does not.
                                if (cacheEntry.cached)
                                {
                                    if (!(cacheOption && activity.cachedFileExists(cacheEntry.fileName)))
                                    {
                                        // File was deleted
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheOption && activity.cachedFileExists(cacheEntry.fileName))
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheEntry.state;
                                // Queued records are downloaded only when auto-download is allowed
                                // and the item is downloadable and not a live stream.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !isTrack))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's own track gets STREAMING or PLAYING while playing, or
                            // PAUSED while paused. In any other state its record is left as it
                            // was.
                            if (samePlaylist && isTrack)
                            {
                                // Update playback state
                                CacheItem.CacheState playbackState;

                                if (activity.audioService.isPlaying())
                                {
                                    playbackState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    continue;   // With the next item
                                }
                                activity.audioCacheService.setStatus(url, playbackState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player there is no playback to mirror, so only the records
                    // are checked against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.isDownloaded(url))
                            {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(url);
                                if (cacheEntry.cached)
                                {
                                    if (cacheOption && activity.cachedFileExists(cacheEntry.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                }
                                else
                                {
                                    if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheOption && activity.cachedFileExists(cacheEntry.fileName))
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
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
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the main thread. The list is redrawn only when the pass
            // changed something and was not cancelled.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && (changed) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Creates the list adapter on the first call and afterwards only swaps in the current
     * playlist. It then scrolls to the "listIndex" row that savePlaylistState stored. Once both
     * the playlist and the service exist, it starts any pending auto-play.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio173216));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollPosition = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            boolean samePlaylist;

            // An explicit track plays only when the service is stopped, or paused on a different
            // playlist. Playback already under way is left alone. Either way autoPlayTrack is
            // cleared, so the request is tried once.
            if (autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Returns early when nothing is pending, which also skips the flag reset below.
                if (!autoPlayPending)
                {
                    return;
                }
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            // Cleared on both paths, so a fresh launch auto-plays at most once even though this
            // method runs again on later loads.
            autoPlayPending = false;
        }
    }

    /**
     * On connect it keeps the cache service and calls switchFile with the shared cache file name
     * and then loadAndMerge with this screen's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173216_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Disconnect clears the bound flag and the dialog task but keeps the audioCacheService
            // reference.
            cacheBound = false;
            cacheDialogTask = null;
        }
    };

    /**
     * Play and pause are mutually exclusive. Pause shows only when playing is true and the
     * service is playing this playlist.
     */
    private void updatePlayButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();

        // The buttons live in the controls layout inflated from the stub in onCreate, so they are
        // looked up lazily and may be missing.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (showPause)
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
     * On connect it keeps the service, syncs the controls, and restarts blinking if the service is
     * paused on this playlist. It then reconciles playlists: a service with no playlist, or an
     * empty one, receives this one, and a service already playing the same playlist lends its
     * instance to this screen and the adapter. Finally it performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            playerBound = true;

            syncPlayerUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() ==
                    AudioService.PlaybackState.Paused)
            {
                if (progressBlinker != null)
                {
                    progressBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    // Service has no playlist - use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // After this line both sides share one object, so index and mode changes made
                    // here reach the playing playlist directly.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    // Sync adapter with playing playlist
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // As in refreshPlaylistAdapter, playback starts only when the service is stopped,
                // or paused on another playlist. Both paths clear the flags so auto-play happens
                // at most once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            playerBound = false;
        }
    };

    /**
     * False whenever the service or the playlist is null. Every receiver and control path that
     * must not disturb another playlist's playback checks it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the service position, formats it, and reposts itself a second later while the service
     * is playing. It stops reposting once playback stops or pauses. A position of -1 shows as
     * 0:00. Without a seek bar, the time view carries the repost.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A null value gives false, so onPrepareDialog treats a live stream without a uri like a known
     * failure and shows empty info without a lookup.
     */
    private boolean differsFromLastHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Visibility that the next blink tick applies to the time view.
     */
    private boolean blinkVisible;

    /**
     * Play sends the service this playlist and a play intent for its current index. Previous and
     * next go through the service when it plays this playlist. Otherwise they only move the
     * playlist's cursor and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // getCurrentIndex can be -1 when nothing is current. The value is passed as it is,
                // and 0 is used only when there is no playlist.
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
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
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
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
        }
        else if (id == R.id.indicator_shuffle)
        {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL , getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // A missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored. Any other position goes
     * to playTrack.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the playlist position.
     * onContextItemSelected decodes both. Track info is offered only for a non-null item, and the
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Writes the shuffle mode into this playlist and into the service's playlist, which may be the
     * same object. The mode name is stored under "PLAYLIST_MODE" in the shared audio preferences
     * with a synchronous commit, and a toast shows only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on this playlist, stores its name under "REPEAT_MODE"
     * in the shared audio preferences, and shows the optional message as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPreferences();
        SharedPreferences.Editor editor;
        if (prefs != null)
        {
            editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Makes position current, then reads the item through the adapter, so position must be valid
     * for the adapter's list. Nothing is sent without both an item and a service. The play intent
     * carries the index. If the player is not bound yet, the same intent is used to bind, and the
     * connection callback then syncs the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);
                startService(intent);

                // Dropping the cached view makes syncPlayerUi set the title again, and
                // setTrackTitle looks the view up once more.
                trackTitleView = null;

                if (!playerBound)
                {
                    playerBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * Acts only while the service plays this playlist. When the service is active it sets the
     * title if the title view is not cached, shows the position, and restarts the position
     * updater. The updater's earlier posts are removed first, so only one chain runs. An inactive
     * service just shows 0:00.
     */
    private void syncPlayerUi()
    {
        if (audioService == null)
            return;

        if (isPlayingThisPlaylist())
        {
            if (audioService.isActive())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();
                if (time != -1)
                {
                    setTimeText(TimeFormatter.format(time));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The item id is the playlist position and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 goes to the superclass. A known group that breaks out
     * without acting still returns true below, so the menu event counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        if (id != -1)
        {
            Intent intent = null;

            switch (menuItem.getGroupId())
            {
            case 1:	    // Set Ringtone
                if (ringtoneAllowed)
                {
                    // The write-settings grant is checked before the storage permission. Without
                    // it, requestWriteSettingsPermission sends the user to the system screen, and
                    // onActivityResult re-enters setSoundWithPermission on return.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, id);
                    }
                    return true;
                }
                break;
            case 2:	    // Set Notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, id);
                    }
                    return true;
                }
                break;
            case 3:	    // Set Alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, id);
                    }
                    return true;
                }
                break;
            case 4:	    // Share
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(id);
                        if (item != null)
                        {
                            String text = buildTrackText(item);
                            if (text.length() == 0)
                            {
                                // When the item yields no text, the app's name fills the
                                // listening_to string instead.
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:     // Info
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);

                    if (item != null)
                    {
                        // Both branches store the item and open the progress dialog.
                        // onPrepareDialog then picks the lookup by item type.
                        if (item.type.isLiveStream())
                        {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                        else
                        {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                }
                break;
            // Builds a play intent for this track with player type, playlist id, the manager's
            // action prefix, the title, and a PendingIntent that reloads this screen's playlist
            // file. That intent is wrapped in a PendingIntent and given to the cache service with
            // the download, either directly or as the AUTOPLAY_INTENT extra. Each PendingIntent
            // gets its own IdGenerator value as request code.
            case 11:    // Download and play: caches and then plays file
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        int nextId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;

                        Intent sourceIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this,
                                AudioService.class);
                        sourceIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", id);
                        sourceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            sourceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        sourceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio173216_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            sourceIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }
                        // Used if need to load a different playlist
                        Intent loadIntent = Radio173216_PlaylistManager.createLoadIntent(
                                this, "Radio173216_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        sourceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, nextId,
                                sourceIntent, 0);

                        if (pendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri,
                                        false, true, pendingIntent);
                            }
                            else
                            {
                                // Start the cache service to download the file
                                intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:    // Download
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadFile(item.uri);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            case 13:    // Stop Download
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 18:    // Reset
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;

                    // For the service's current track on this playlist, the service position is
                    // reset together with the cached progress. For any other track only the cached
                    // progress is reset, which needs the cache service.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:    // Delete
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(id);
                    if (item != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Playing a downloaded copy and playing the track both go through playTrack, which
            // lets the service pick the source.
            case 15:    // Play download
            case 14:    // Play
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:	// Pause
                if ((audioService != null) && (playlist != null))
                {
                    // Only pause same playing playlist
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:	// Stop
                if ((audioService != null) && (playlist != null))
                {
                    // Only stop same playing playlist
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Lower-casing "Radio" and appending "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio173216_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. On return with the grant and a pending pair, the flow
     * continues to the storage permission step. Without the grant, the pair is cleared. Every
     * result is also passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
            if (canWriteSettings())
            {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Runs in this order: inflate the controls stub, wire the buttons, set up the list, restore
     * saved dialog and status state, read the auto-play intent, choose how the playlist is
     * obtained, then the volume stream, ad, display rotation and toolbar theme. The buttons must
     * be looked up after the stub inflates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173216_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // An inflated id of View.NO_ID lets the inflated root keep the id it has in
            // R.layout.radio_controls.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that changes to the items do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        // Becomes true when the info dialog was open or a lookup was in progress at save time.
        // Such a restart loads the playlist with a 0 ms age limit instead of 24 hours.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null)
        {
            // The auto-play track is read only on a fresh start, so a configuration change does
            // not replay it.
            if (savedInstanceState == null)
            {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification does not auto-play track 0.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. The flags are
        // recomputed only on a fresh start, and the spinner shows if an expansion is running.
        if (!Radio173216_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio173216_track_types,
                    R.array.Radio173216_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ?
                        86400000L : 0L); // 24 hours in milliseconds
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays under the same asset path that expandPlaylist uses, and is shown at once
                // without any manager broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173216/radio_playlist_620622_614544_173216";
                Playlist.PlaylistExpander tracksExpander = expander.fromResources(this,
                        R.array.Radio173216_track_files,
                        R.array.Radio173216_track_titles,
                        R.array.Radio173216_track_descriptions,
                        R.array.Radio173216_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getPlaylistMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio173216_track_types,
                        R.array.Radio173216_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio173216_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Enable use of volume control buttons for music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Display.getRotation gives one of the Surface.ROTATION_ constants, 0 to 3.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the status color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 wraps a freshly inflated trackInfoView in an AlertDialog. Its OK button and cancel
     * both clear showingTrackInfo, so a later recreation does not reopen it. Dialog 3 is an
     * indeterminate progress dialog. Cancelling it aborts a running lookup and discards the
     * dialog, but only while a task exists.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case 2:     // Track info
            {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

                final android.support.v7.app.AlertDialog alert = builder.create();

                return alert;
            }
        case 3:     // Getting track info
            {
                final ProgressDialog result = new ProgressDialog(this);
                result.setMessage(getString(R.string.getting_track_info));
                result.setIndeterminate(true);
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return result;
            }
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The share item shows as a toolbar action when shareMenuVisible is set and is removed
     * otherwise. The refresh item stays only when refreshNeeded is set, and a spinner requested
     * earlier is started now that the item exists. The superclass's three-argument variant
     * finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Make share menu item show as action
        MenuItem share;

        if (shareMenuVisible)
        {
            share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);

        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * Cancels any lookup and stops blinking. Pending updater posts are removed from both views, so
     * none fires after destruction, and then the service reference is dropped.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        if (progressBlinker != null)
        {
            progressBlinker.stop();
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent intent;
        boolean handled = true;

        switch (item.getItemId())
        {
        // While the service is active, the text is its now-playing text, unless that is the
        // no_track string, plus the uri of a remote current item. Otherwise it comes from the
        // playlist's current item. Now-playing "Song" with remote uri u gives the listening_to
        // text for "Song", a space, then u.
        case R.id.share:
            {
                String text = "";

                if ((audioService != null) && audioService.isActive())
                {
                    String serviceText = audioService.getNowPlayingText();

                    if ((serviceText != null) && (serviceText.length() > 0) &&
                            !serviceText.equals(getString(R.string.no_track)))
                    {
                        serviceText = getString(R.string.listening_to, serviceText);
                        text += serviceText;
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = buildTrackText(currentItem);
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
        // Stores the list scroll position and playlist state first, then asks PlaylistManager to
        // rebuild the playlist.
        case R.id.refresh:
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        // The repeat entries need a playlist. Without one they count as unhandled and go to the
        // superclass, whereas the shuffle entries work without one.
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else
            {
                handled = false;
            }
            break;
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        default:
            handled = false;
            break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }

        return true;
    }

    /**
     * Stores the scroll position and playlist state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        // Title falls back to the track_has_no_title string. Artist, album, year, stream details
        // and description each show their heading, divider and text only when the value is
        // non-empty, and otherwise all three are GONE.
        case 2:
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView trackInfoTextView;
                View trackInfoHeadingView;
                View trackInfoLineView;

                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTextView != null)
                {
                    String trackInfo = trackInfoTitle;
                    if ((trackInfo == null) || (trackInfo.length() == 0))
                    {
                        trackInfo = getString(R.string.track_has_no_title);
                    }
                    trackInfoTextView.setText(trackInfo);
                }

                trackInfoHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.artist_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeadingView = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.album_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setText(trackInfoAlbum);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeadingView = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.year_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setText(trackInfoYear);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setText(trackInfoShoutcast);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }

                trackInfoHeadingView = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLineView = trackInfoView.findViewById(R.id.description_line);
                trackInfoTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setText(trackInfoDescription);
                        trackInfoTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text has been laid out, when
                            // the scroll range covers it.
                            scrollView.post(new Runnable() {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoHeadingView != null)
                    {
                        trackInfoHeadingView.setVisibility(View.GONE);
                    }
                    if (trackInfoLineView != null)
                    {
                        trackInfoLineView.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null)
                    {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Runs each time the progress dialog opens and starts the lookup for pendingTrackItem.
        // With no pending item, for example after a restore without one, the dialog is removed in
        // a posted runnable instead.
        case 3:
            {
                final AudioItem item = pendingTrackItem;
                if (item == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // A live stream whose uri matches the last failed one skips the network and shows
                // the dialog with empty info straight away.
                if (item.type.isLiveStream())
                {
                    String url = item.uri;
                    if (differsFromLastHtml(url))
                    {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener onCompleteListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask2 streamInfoTask = new StreamInfoTask2(onCompleteListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{url});
                    }
                    else
                    {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                }
                else
                {
                    // Other items use a listener that takes the lookup's title when it has one and
                    // the item's title otherwise, copies album, artist and year, and opens dialog
                    // 2. Assets are read through an AssetFileDescriptor by MetadataTask, and
                    // anything else goes to StreamInfoTask by uri.
                    pendingTrackItem = item;
                    TrackInfoListener metadataListener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);

                            trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                            trackInfoAlbum = (info != null) ? info.album : null;
                            trackInfoArtist = (info != null) ? info.artist : null;
                            trackInfoYear = (info != null) ? info.year : null;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset())
                    {
                        MetadataTask metadataTask = new MetadataTask(metadataListener);
                        trackInfoTask = metadataTask;
                        try
                        {
                            String assetPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                // With playlist folder "f" and uri "a.mp3", the asset opened is
                                // "f/a.mp3". An empty or missing folder leaves the uri as it is.
                                assetPath = assetFolder + "/" + assetPath;
                            }
                            metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex)
                        {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showTrackInfo(item, TrackInfo2.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        StreamInfoTask metadataTask = new StreamInfoTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies only to expandable playlists. After refreshing ads, it re-expands when the manager
     * reports EXPANDED and reloads with a 24-hour age limit when it reports SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Radio173216_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L); // 24 hours in milliseconds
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

    /**
     * Stores everything onCreate reads back, under the same keys. The scroll offset is taken from
     * the live view only while the info dialog is showing, and otherwise the last stored value is
     * not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        AudioItem task = pendingTrackItem;
        if (task != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", task);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless a bind is live or pending, and registers each receiver once. It ends
     * by syncing the controls with whatever service is already bound.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playlistMode = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBinding)
        {
            playerBinding = true;
            // This start intent serves only to identify the service for binding. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent startIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter remoteFilter;

            // Register to receive playback state updates
            remoteFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            remoteFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            remoteFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            remoteFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            remoteFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            remoteFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receive intent from AudioService to set playback UI state
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, remoteFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter remoteFilter;

            // Register to receive ringtone results
            remoteFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            remoteFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            remoteFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, remoteFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter remoteFilter;

            // Register to receive playlist file state updates
            remoteFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            remoteFilter.addAction("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            remoteFilter.addAction("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            remoteFilter.addAction("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            remoteFilter.addAction("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.ERROR");
            remoteFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Receive intent from PlaylistManager
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, remoteFilter);
            }
        }

        syncPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache pass. It then unbinds, including a bind still pending, unregisters the receivers,
     * forgets cached views so they are looked up again, stops the position updater and hides the
     * spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio173216_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        if (playerBound || playerBinding)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The Stopped handler and setTrackTitle look these views up again when they need them.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        hideRefreshAction();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Before Android 6.0 there was no runtime WRITE_SETTINGS grant, so older versions always count
     * as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * -1 takes the status color from the toolbar theme's control color. If the theme has no
     * toolbar style, the previous color stays. Any other value is used directly. The accent is
     * derived from the same theme, with the status color as default. Play, pause and stop icons
     * are tinted and the title and time texts recolored.
     */
    private void applyToolbarTheme(int statusTextColor)
    {
        if (statusTextColor == -1)
        {
            int primaryResAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (primaryResAttr != 0)
            {
                statusColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, primaryResAttr));
            }
        }
        else
        {
            statusColor = statusTextColor;
        }

        // Accent theme color
        toolbarThemeColor = statusColor;
        int primaryResAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (primaryResAttr != 0)
        {
            toolbarThemeColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, primaryResAttr), statusColor);
        }

        // Control icons and status text theme color
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor((statusColor));
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor((statusColor));
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(statusColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackColor, int toolbarTextColor)
    {
        // A back color of -1 means none, and the controls bar background is left unchanged.
        if (toolbarBackColor != -1)
        {
            toolbarColor = toolbarBackColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(toolbarTextColor);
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

    /**
     * position is the playlist position. This needs mounted external storage and a non-live
     * track, and for a ringtone also a telephony-capable device. Each failure shows a toast
     * instead.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        AudioItem item = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (!item.type.isLiveStream())
                    {
                        // Only the ringtone type needs a telephony-capable device. Notification
                        // and alarm sounds are sent to SetRingtoneService without that check.
                        if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their localized names for toasts. Any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type)
        {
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
     * Stores the pair and explains the request. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles. The negative button, any other
     * button and cancel clear the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Dismissing
     * the dialog any other way runs the cancel listener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Gives the manager a playlist built from the expander settings (asset path, automatic
     * expansion, current shuffle mode, repeat OFF, this class as owner). It then asks the manager
     * to expand it from the four resource arrays and save it to the JSON file afterwards. The
     * spinner runs until the EXPANDED or ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio173216_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173216/radio_playlist_620622_614544_173216";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio173216_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio173216_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio173216_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio173216_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio173216_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
                "Radio173216_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshAction();
    }

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example when the list is empty, and is stored
            // as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    // With a playlist, its playback state name and current index are stored as
                    // well.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the manager's current playlist to this one and asks it to write this screen's JSON
     * file. The PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.action.SAVE",
                null, this, Radio173216_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
                "Radio173216_playlist.json");
        Radio173216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks in this order: the current playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;

        if (result == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * A fixed preferences file name rather than this activity's own preferences.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets
     * refreshSpinning, so onCreateOptionsMenu starts the spinner once the menu is built. The flag
     * is saved across recreation.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * The pending flag is cleared even when there is no menu item to collapse.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE, a device with no phone
     * radio, counts as lacking it.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The time view is looked up lazily because onStop and the stub inflation leave it unresolved
     * at times. Calls do nothing while it is missing.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Records statusText even when the title view cannot be found, so the text still survives
     * recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Empty or null text shows nothing. Otherwise the one reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Routes StreamInfoTask2 callbacks back to the activity for one item. Only error codes -3 and
     * -1 record the html value in lastBadHtml. Results go through showTrackInfo.
     */
    static final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
        private final Radio173216 radio;
        private final AudioItem item;


        TrackInfoDownloadListener(final Radio173216 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }


        @Override
        public void onError(final String html, final int error) {
            if (error == -3 || error == -1)
                this.radio.lastBadHtml = html;
        }


        @Override
        public void onTrackInfo(final TrackInfo2 trackInfo) {
            this.radio.showTrackInfo(this.item, trackInfo);
        }

    }

    /**
     * Fills the info fields for one item and opens dialog 2. The title is always the item's own
     * title, and a null result leaves artist, album and year empty rather than null. The old info
     * dialog is dropped so showDialog builds it fresh, and the scroll is reset before it shows.
     */
    static final class TrackInfoLoadListener implements TrackInfoListener {
        private final Radio173216 radio;
        private final AudioItem item;


        TrackInfoLoadListener(final Radio173216 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }


        @Override
        public void onTrackInfo(final TrackInfo trackInfo) {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.trackInfoTitle = this.item.title;
            if (trackInfo != null) {
                this.radio.trackInfoArtist = trackInfo.artist;
                this.radio.trackInfoAlbum = trackInfo.album;
                this.radio.trackInfoYear = trackInfo.year;
            } else {
                this.radio.trackInfoArtist = "";
                this.radio.trackInfoAlbum = "";
                this.radio.trackInfoYear = "";
            }
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.refreshTrackInfoViews();
            this.radio.showingTrackInfo = true;
            this.radio.prepareTrackInfoDialog();
            this.radio.showDialog(2);
        }

    }

    /**
     * Posted runnable that replaces the progress dialog with an info dialog showing only the
     * item's title and description.
     */
    static final class TrackInfoFallback implements Runnable {
        private final Radio173216 radio;
        private final AudioItem item;


        TrackInfoFallback(final Radio173216 radio, final AudioItem item) {
            this.radio = radio;
            this.item = item;
        }


        @Override
        public void run() {
            this.radio.removeDialog(3);
            this.radio.clearTrackInfo();
            this.radio.prepareTrackInfoDialog();
            this.radio.trackInfoTitle = this.item.title;
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
            this.radio.trackInfoShoutcast = "";
            this.radio.trackInfoDescription = this.item.description;
            this.radio.refreshTrackInfoViews();
            this.radio.showingTrackInfo = true;
            this.radio.showDialog(2);
        }

    }

    /**
     * Posted runnable that removes the progress dialog and reports the failed lookup in a long
     * toast.
     */
    static final class TrackInfoErrorToast implements Runnable {
        private final Radio173216 radio;


        TrackInfoErrorToast(final Radio173216 radio) {
            this.radio = radio;
        }


        @Override
        public void run() {
            this.radio.removeDialog(3);
            Toast.makeText(this.radio, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

    }
}
