/*
 * Runs a radio-style playlist screen: it shows the playlist in a RecyclerView, binds to
 * AudioService to play, pause, stop and step through tracks, and reflects the playback state,
 * position and now-playing text that the service sends as local broadcasts. The playlist is either
 * built straight from resource arrays or, when expandable, loaded, expanded and saved through
 * Radio173218_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. A long-press menu routes per-track actions by group id to sharing, track info dialogs,
 * cache downloads, and setting a track as ringtone, notification or alarm sound once settings and
 * storage permissions are granted. The fields playlist, audioService and audioCacheService are
 * shared by all these paths and may each be null until loading or binding completes, so most
 * methods check them first.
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

public class Radio173218 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * -1 marks the colour as not yet resolved; onCreate fills it once from AppInfo, and it is
     * passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Swatch colour from onToolbarSwatchReady, also painted behind the music controls layout.
     */
    private int toolbarColor;
    /**
     * Sound-setting request carried across the write-settings screen and the storage permission
     * dialog: 1 ringtone, 2 notification, 3 alarm, -1 for nothing pending. It is reset to -1 when
     * the flow finishes or is declined.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the track that the pending sound request applies to, -1 when nothing is
     * pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * Bound playback service, null until audioConnection connects and again after onDestroy, so
     * callers check it before each use.
     */
    private AudioService audioService;
    /**
     * Cache service reached through cacheConnection; while it is null, cache actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Playlist shown by the list. The connection callback may swap it for the service's own
     * instance when both describe the same playlist, and the current index and state are then
     * shared with the service.
     */
    private Playlist playlist;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated messages replace the text instead of
     * queueing behind each other.
     */
    private Toast toast = null;
    private int controlColor = 0xdfffffff;
    /**
     * Derived from controlColor through the toolbar theme's accent in applyControlColor; equals
     * controlColor when no toolbar theme exists.
     */
    private int tintedColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and either a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop also unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Created with the activity on the main thread, so runnables that lookup callbacks post
     * through it run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Receives the playback service; on connect it aligns this screen's playlist with the
     * service's and then carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds only a reference to the service; the cast assumes the bound service
            // is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons as soon as the service is known.
            updateProgress();
            // A paused playback of this playlist resumes the blinking time display, matching what
            // the Paused broadcast does.
            if (Radio173218.this.audioService != null
                    && Radio173218.this.isPlayingPlaylist()
                    && Radio173218.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Playlist handover needs both the local list and the service.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // The service has no tracks yet, so it takes this screen's list with auto-start
                // off, which does not begin playback by itself.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else{
                    // The service already holds the same playlist: the screen adopts the service's
                    // instance and points the adapter at it, so rows show the service's current
                    // track and state. A different playlist in the service is left alone here.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // Auto-play runs once. The track from the AutoPlayTrack intent extra wins;
                // otherwise track 0 plays when the screen was freshly opened and not from a
                // notification. It only starts if the service is stopped, or paused on another
                // playlist, so ongoing playback is never interrupted.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Both flags are cleared whether or not playback started, so a later reconnect
                    // does not trigger auto-play again.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Receives the cache service and loads cache data for this screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchFile is called before loadAndMerge; keep this order when changing either file
            // name.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio173218_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The task reference is dropped together with the binding.
            cacheCheckTask = null;
        }
    };

    /**
     * True when the playlist is managed by Radio173218_PlaylistManager (load, expand, save)
     * instead of being built directly from resources; saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start not opened from a notification; asks for track 0 to play once both the
     * playlist and the service exist, in refreshList or onServiceConnected.
     */
    private boolean autoPlayPending;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Each tick toggles the current-time view between visible and invisible; BlinkTimer is started
     * on pause and stopped on stop, preparing and playing, and those stops force the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility the next blink tick applies; flipped after each tick.
     */
    private boolean blinkState = false;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * These four flags gate the ringtone, notification, alarm and share entries of the context
     * menu and the matching branches in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Refresh menu item whose action view shows expansion progress; null until the options menu is
     * built, or when the item was removed because no refresh is needed.
     */
    private MenuItem refreshItem;
    /**
     * A progress start requested before refreshItem existed; onCreateOptionsMenu carries it out.
     * Saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open; cleared by its OK button and by cancelling
     * it. Saved across recreation.
     */
    boolean showingTrackInfo;
    private boolean showShareAction = true;
    /**
     * Cancelled in onStop when set.
     */
    private CacheSyncTask trackInfoTask;
    /**
     * Last text put into the track title view, saved and restored so the title survives
     * recreation.
     */
    private String statusText;
    /**
     * Content view of dialog 2, assigned when onCreateDialog inflates it; onPrepareDialog fills
     * its sections.
     */
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's scroll view, saved in onSaveInstanceState and reapplied after
     * the description is set; reset to 0 for every new lookup.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of dialog 2; a null or empty value hides that section's heading,
     * divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set before showDialog(3) and cleared when the lookup
     * finishes or is cancelled. It is saved so a pending lookup survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose lookup returned no info; isNewTrackUrl rejects it, so
     * asking again shows empty info without a new fetch. Saved across recreation.
     */
    volatile String lastBadHtml;
    private MetadataTask2 cacheCheckTask;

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
        return getString(R.string.Radio173218_activity_title);
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static activityHelper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * color -1 means no swatch, so the toolbar colour and the controls background stay unchanged.
     * textColor is always passed on; -1 there makes applyControlColor read the colour from the
     * toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColor(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the services are received through this manager; onStart registers
        // receivers on it and onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173218_activity_title);
        // Fills the controls stub with the radio_controls layout; NO_ID keeps the id from that
        // layout's own root. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only after the stub is inflated, since they sit in radio_controls;
        // in onCreate only play, pause and stop get this screen as click listener.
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

        // recycler is used without a null check here and in playTrack, so the layout must contain
        // R.id.recycler.
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 is the unset marker.
        if (accentColor == -1) {
            accentColor = com.mivorio.dev614544.app620622.AppInfo.getAccentColor(this);
        }

        // Set while the track info dialog is shown or its data is still being fetched
        boolean trackInfoPending = false;
        // Restores what onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Either an open dialog or a saved lookup item counts as track info in progress.
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the title view right away, before any service update.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreation after rotation
            // does not replay the track.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A first launch from the launcher gives true; recreation from saved state, or a launch
        // with fromNotification set, gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Setup is skipped while the manager is already loading or expanding; its broadcast
        // delivers the list later.
        if (!Radio173218_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173218_track_types, R.array.Radio173218_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, in the normal case,
                // and 0 while track info is shown or still pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 1000L * 60 * 60 * 24 : 0L);
            }
            else
            {
                // A non-expandable playlist is built in place from the four resource arrays, with
                // automatic expansion, the current shuffle order and repeat off, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173218/radio_playlist_620622_614544_173218";
                Playlist.PlaylistExpander loaded = expander.fromResources(this,
                        R.array.Radio173218_track_files,
                        R.array.Radio173218_track_titles,
                        R.array.Radio173218_track_descriptions,
                        R.array.Radio173218_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                // The owner is recorded as this class's runtime name.
                loaded.ownerClassName = this.getClass().getName();
                playlist = loaded.build();
                refreshList();
            }
        } else {
            // During recreation the saved flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173218_track_types, R.array.Radio173218_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Expansion already running: show the refresh progress, or defer it until the menu
            // exists.
            if (Radio173218_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // The display rotation at creation is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 derives the control colour from the toolbar theme until onToolbarSwatchReady supplies
        // a real one.
        applyControlColor(-1);
    }

    /**
     * Builds the share text from title, then artist, album and year in brackets, then the
     * source for remote items. For example, title "Song" with artist "A" and year "1999" gives
     * "Song (A, 1999)". With no title, only the source is used. With neither, it returns "", so
     * callers fall back to the app name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if(item != null && item.title != null && item.title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            title = item.title;

            // The bracket joins artist, album and year with ", " in that order, skipping empty
            // ones; album "B" and year "2001" without an artist give "Song (B, 2001)".
            if(hasArtist || hasAlbum || hasYear) {
                title += " (";
                if (hasArtist) {
                    title += artist;
                    if (hasAlbum) {
                        title += ", " + album;
                    }
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasAlbum) {
                    title += album;
                    if (hasYear) {
                        title += ", " + year;
                    }
                } else if (hasYear) {
                    title += year;
                }
                title += ")";
            }

            // Remote items also carry their URI, separated by a space, so the shared text includes
            // the stream address.
            if (item.isRemote()) {
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.uri;
            }
        } else if (item != null) {
            // An item with no title falls back to its URI alone, when it has one.
            if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to format string; an empty result stays empty
        // so callers can detect it and substitute the app name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * The item id carries the track's list position and the group id selects the action. These
     * must match the groups added in onCreateItemContextMenu and the playlist adapter.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        // An id of -1 is not a track position, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound. The group id
            // doubles as the request code carried through the write-settings and storage
            // permission flows; without write-settings permission the user is asked for it first.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                        return true;
                    } else {
                        requestWriteSettings(1, index);
                        return true;
                    }
                }
                // A break leads to the final return true, so a disabled action still counts as
                // handled.
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                        return true;
                    } else {
                        requestWriteSettings(2, index);
                        return true;
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                        return true;
                    } else {
                        requestWriteSettings(3, index);
                        return true;
                    }
                }
                break;
            // Share sends plain text through ACTION_SEND; the app-name message is used when the
            // item yields no text. A missing playlist or item shows an error toast instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String title = buildNowPlayingText(audioItem);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, com.mivorio.dev614544.app620622.AppInfo.getAppName(Radio173218.this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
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
            // Track info stores the item and opens progress dialog 3, whose onPrepareDialog starts
            // the lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Download the track, then play it when done; live streams and non-downloadable items
            // fall through to break.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(). PendingIntents that differ only in extras and
                            // share a request code are treated as the same one. With flags 0 the
                            // first one would then be reused with its old track index.
                            final int cacheClientId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;

                            String trackTitle = audioItem.title;
                            Intent afterCachingIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null,
                                    this, AudioService.class);
                            afterCachingIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
                            afterCachingIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                afterCachingIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            afterCachingIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173218_PlaylistManager.getActionPrefix());
                            if(trackTitle != null && !trackTitle.isEmpty()) {
                                afterCachingIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", trackTitle);
                            }
                            // The playlist load request is wrapped as a service PendingIntent too,
                            // with its own fresh request code, and travels inside the play intent.
                            Intent playlistIntent = Radio173218_PlaylistManager.createLoadIntent(this, "Radio173218_playlist.json");
                            afterCachingIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, cacheClientId, afterCachingIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with the
                                // autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            }
            // Download only; the intent form sends autoplay false and no play intent.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the case breaks and still
            // returns true.
            case 13: {
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                        return true;
                    }
                }
                break;
            }
            // Both groups just play the track at that position.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause applies only when the service holds this playlist and this track is its
            // current one; otherwise the case breaks and still returns true.
            case 16: {
                boolean applyToMediaService = false;
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    applyToMediaService = playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(index);
                }
                if (applyToMediaService) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Stop, under the same condition as pause.
            case 17: {
                boolean applyToMediaService = false;
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    applyToMediaService = playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(index);
                }
                if (applyToMediaService) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Reset rewinds the service when this track is the current one of the playing
            // playlist, and zeroes the cached progress for its URI in either case when the cache
            // is bound; rows are redrawn afterwards. With no service nothing changes.
            case 18: {
                boolean applyToMediaService = false;
                boolean applyToCache = false;
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    applyToMediaService = playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(index);
                    if (applyToMediaService) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        applyToCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        applyToCache = true;
                    }
                }
                if (applyToCache) {
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Delete the cached file, directly through the bound cache service or through a DELETE
            // intent to AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            }
            // Group ids not listed above go to the base class.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Adds the entries for groups 6 and 1 to 4; each entry's item id is the row position, which
     * onContextItemSelected reads back as the track index. An invalid position or no playlist
     * leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int positionIndex) {
        if (playlist != null && playlist.isValidIndex(positionIndex)) {
            AudioItem audioItem = playlist.getItem(positionIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, positionIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony; hasPhone treats a missing TelephonyManager
            // as a phone.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, positionIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, positionIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, positionIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, positionIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onItemClick(int positionIndex) {
        // Negative positions are ignored.
        if (positionIndex < 0) return;

        playTrack(positionIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the local playlist, then hands the whole playlist to the service
     * and starts it at that index through the play action.
     */
    private void playTrack(int positionIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(positionIndex);
        }
        // The item comes from the adapter, so nothing plays when the adapter is missing or the
        // position is outside it, or when no service is bound.
        AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(positionIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Radio173218.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", positionIndex);
            startService(intent);
            // Dropping the cached view makes the next updateProgress reload the title from the
            // service.
            trackTitleView = null;
            // Binding with the same play intent ensures the connection callback follows; when
            // already bound, the display is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgress();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int buttonId = v.getId();

        // Play hands over the local playlist and starts at its current index, or 0 without a
        // playlist; nothing happens without a bound service.
        if (buttonId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        Radio173218.this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (buttonId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (buttonId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (buttonId == R.id.prev) {
            // When the service plays this playlist, previous and next are sent to it; otherwise
            // only the local current index moves and the rows redraw.
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (buttonId == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle, with a toast naming the new mode.
            if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
        }
    }

    /**
     * -1 means read the control colour from the toolbar theme; if the theme is absent, the
     * previous controlColor stays. The tint is then recomputed, and the play, pause and stop icons
     * and the title and time texts are recoloured with controlColor.
     */
    private void applyControlColor(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // Without a toolbar theme the tint equals the control colour.
        tintedColor = controlColor;
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeId), controlColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Writes the keys onCreate reads back; trackInfoItem is written only when set, so its absence
     * means no lookup was pending.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while dialog 2 is open with its view; otherwise
        // onCreate falls back to 0.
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels the running lookup and stops blinking before the base teardown, and drops the
     * service reference.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    /**
     * True for a non-null URL other than the last one that produced no info.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from the lookup callback: the task and item are cleared at once, while dialog work is
     * posted to the handler's thread. The progress dialog is removed before dialog 2 is shown with
     * fresh fields and the scroll reset to the top.
     */
    void showStreamInfo(final AudioItem item, final TrackInfo2 info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillStreamInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A null result or the empty sentinel marks this stream URL as bad, so the
                    // next request for it skips the fetch.
                    if (info == null || info == TrackInfo2.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Forgets the finished lookup and its item, as showStreamInfo does.
     */
    void clearTrackState() {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * Drops the info dialog, so the next showDialog builds its views from the fields.
     */
    void refreshTrackDisplay() {
        removeDialog(2);
    }

    /**
     * Fills the dialog 2 fields for a live stream. With info, a non-empty song title follows two
     * line separators, so "Station" and "Tune" give "Station", a blank line, then "Tune", and the
     * stream text lists status, listeners, peak, maximum and bitrate on separate lines. Artist,
     * album and year are emptied so their sections hide.
     */
    private void fillStreamInfo(AudioItem item, TrackInfo2 info) {
        String shoutcastInfo;
        if (info != null && info != TrackInfo2.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Any non-zero streamStatus reads as online.
            shoutcastInfo = getString(info.streamStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown; dialog 3 starts the
     * lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // trackInfoView exists only after onCreateDialog(2) has run.
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        view.setText(getString(R.string.track_has_no_title));
                    } else {
                        view.setText(trackInfoTitle);
                    }
                }

                // Every section below follows one rule: heading, divider and text are visible when
                // its field is non-empty and GONE otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                view = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new text is laid out, restoring
                        // the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams are looked up with StreamInfoTask2 unless the URL already failed,
                // in which case empty info is shown without a fetch.
                if (item.type.isLiveStream()) {
                    if (isNewTrackUrl(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(final TrackInfo2 info) {
                                showStreamInfo(item, info);
                            }
                        };

                        StreamInfoTask2 task = new StreamInfoTask2(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showStreamInfo(item, TrackInfo2.empty());
                    }
                } else {
                    // Files use a TrackInfo lookup; the callback mirrors showStreamInfo but fills
                    // title, album, artist and year from the lookup result.
                    trackInfoItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(final TrackInfo file) {
                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        // An empty result falls back to the playlist's title and
                                        // description.
                                        if (file != TrackInfo.empty()) {
                                            trackInfoTitle = file.title;
                                            trackInfoAlbum = file.album;
                                            trackInfoArtist = file.artist;
                                            trackInfoYear = file.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                        } else {
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened through the asset manager, prefixed with the playlist
                    // folder: folder "tracks" and uri "a.mp3" give "tracks/a.mp3". Other items are
                    // looked up by URI.
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        infoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd( filename);
                            task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still appears with the
                            // playlist's own title and description.
                            e.printStackTrace();

                            infoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to look up: the progress dialog is removed, posted so it happens after
                // the current show call finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Dialog 2 is the track info alert; its inflated view is kept in trackInfoView for
     * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel also cancels the
     * lookup and forgets the item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                final Dialog dialog = new android.support.v7.app.AlertDialog.Builder(Radio173218.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView = LayoutInflater.from(Radio173218.this).inflate(R.layout.audio_track_info, null))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears the flag, so the dialog is not
                                // restored after recreation.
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
                return dialog;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Binds the playback service with a START intent, registers the three local receivers and
     * refreshes the display.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent = null;

        // Binds once per start; bindRequested covers the gap before the connection arrives.
        if (! serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Receivers are registered only when absent and set to null in onStop, so each start
        // registers one of each.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes with whatever service is already bound; otherwise the connection callback does
        // it.
        updateProgress();
    }

    /**
     * Only managed playlists react: a status of EXPANDED expands again, and SAVED reloads with a
     * one-day max age of 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio173218_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    /**
     * A playlist built from the path and modes is stored as the manager's current playlist before
     * the EXPAND intent is sent with the resource ids and file name, asking the manager to save
     * afterwards. The result returns as a PLAYLIST_EXPANDED broadcast, and progress is shown
     * meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio173218_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173218/radio_playlist_620622_614544_173218";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio173218_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173218_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173218_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173218_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173218_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173218_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON file with the given maximum age; the reply arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMSec) {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.action.LOAD", null,
                this, Radio173218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173218_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMSec);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.action.SAVE", null,
                this, Radio173218_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173218_playlist.json");
        // The manager's current playlist is set before the SAVE intent starts, since the intent
        // itself carries only the file name.
        Radio173218_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Shows the refresh progress on the action item, or defers it until the item exists
    private void updateRefreshAction() {
        boolean deferred;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        } else {
            deferred = true;
        }
        // Ends true only when the progress could not be shown yet.
        startProgressWhenReady = deferred;
    }

    /**
     * Collapses the progress view and cancels any deferred start.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // A managed playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio173218_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Unbinds both a live binding and one still pending, then resets both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Views are dropped so later calls look them up again, and the pending time update is
        // removed from the time view.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        stopRefreshAction();
    }

    /**
     * Marks that the instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon, or removed when disabled.
        if (showShareAction) {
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

        // refreshItem is captured only when the refresh action is needed; a deferred progress
        // start runs now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles this screen's menu ids and sends any item it did not handle to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean result = false;

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.share: {
                // Share text prefers the service's now-playing text while it is active, ignoring
                // the no_track placeholder, and appends the URI for remote items; otherwise the
                // local current item is described, and the app name is the last fallback.
                String status = "";
                if  (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1 ) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, com.mivorio.dev614544.app620622.AppInfo.getAppName(Radio173218.this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = true;
                break;
            // Repeat options need a playlist; without one they go on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Radio173218.this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }

        // Only unhandled items reach the base class, and its result decides the return value.
        if (!result) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause so refreshList can restore it.
        saveListState();
        retaining = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates the adapter once, later only swaps its playlist, then scrolls to the position saved
     * by saveListState, 0 by default. It also runs pending auto-play with the same rules as the
     * service connection; without a service the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recycler == null) return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio173218));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedListIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedListIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlayList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlayList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlayList)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending: returning here leaves autoPlayPending untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Stores the first fully visible row, using 0 when there is none (NO_POSITION), plus the
     * playlist's player state and current index; commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Applies the order to both the local and the service playlist, stores it as PLAYLIST_MODE in
     * the player preferences and shows a toast only when a message is given; menu callers pass
     * null.
     */
    private void setPlaylistOrder(final Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = order;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern for repeat: the service, the local playlist and REPEAT_MODE in the player
     * preferences, with an optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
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

    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Player preferences live in a named private file shared with any code that opens the same
     * name.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The order comes from the local playlist, then the service, else SEQUENTIAL. The playlist
     * receiver reads it before replacing the playlist, so a new list keeps the old mode.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode playlistOrder = null;
        if (playlistOrder == null) {
            if (playlist != null) {
                playlistOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistOrder = audioService.getShuffleMode();
            }
            if (playlistOrder == null) {
                playlistOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistOrder;
    }

    /**
     * OK and Cancel share one click listener that tells them apart by button id; dismissing by
     * back goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener){

        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        dialog.create().show();
    }

    /**
     * Remembers the request, then asks the user before opening the system write-settings screen
     * for this app's package with request code 50; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev614544.app620622");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Write-settings permission is checked from API 23 on; earlier versions always allow it.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // On return from the settings screen the permission is checked again; the request
        // continues only when both pending values are set, and a refusal clears them.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps RingtoneManager types TYPE_RINGTONE 1, TYPE_NOTIFICATION 2 and TYPE_ALARM 4 to names;
     * any other value throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Also needs WRITE_EXTERNAL_STORAGE. The permission request uses the sound code 1, 2 or 3 as
     * its request code, so onRequestPermissionsResult knows which sound to set. With permission
     * already granted the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first and only OK sends the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio173218.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Result codes 1 to 3 match the sound codes; on a grant the remembered track index is used.
     * The pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * for ringtones a phone. Only then does SetRingtoneService receive the item, folder and type;
     * each failed check shows a toast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhone()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this,
                                        R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager is treated as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Looks the time view up on first use and keeps it.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * True when the service's playlist is the same playlist as the one shown; false while either
     * is missing.
     */
    private boolean isPlayingPlaylist() {
        if (audioService == null || playlist == null) return false;
        Playlist serviceList =  audioService.getPlaylist();
        return playlist.isSamePlaylist(serviceList);
    }

    /**
     * The pause button shows and play hides only when playing this screen's playlist; otherwise
     * play shows.
     */
    private void updateControls(boolean isPlaying) {
        boolean isThisPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service plays this playlist. While active it reloads the title if
     * its view was dropped, shows the position with -1 as "0:00", and schedules progressUpdater
     * one second later while playing; removing first keeps a single pending update. Inactive shows
     * "0:00".
     */
    void updateProgress() {
        if (audioService == null || ! isPlayingPlaylist()) return;
        if (audioService.isActive()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String newTime;
            if (position != -1) {
                newTime = TimeFormatter.format(position);
            } else {
                newTime = "0:00";
            }
            setTimeText(newTime);
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updateControls(audioService.isPlaying());
    }

    /**
     * Refreshes the time, and the seek bar when present, from the service each second, reposting
     * itself only while playing, so it stops after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Display rotation recorded in onCreate, -1 before then.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none; reset after auto-play has been tried.
     */
    private int autoPlayTrack = -1;

    /**
     * Also records the text in statusText, which is saved across recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Handles local playback broadcasts; every one is ignored unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name outside PlaybackState.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    // Stopped resets the seek bar and time, shows play, stops blinking with the
                    // time visible, and blanks the title unless it is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText!= null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, with
                    // the time at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updateProgress();
                        updateControls(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused starts the blinking of the time view.
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Every state change redraws the rows so they show the new state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0.
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title is not no_track, so a stopped player shows no
                // title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio173218.this.statusText != null
                            && ! Radio173218.this.statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                // Error messages replace the title.
                String message = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            if (!"com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies load, expand and error results from the playlist manager to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service gets the new list only if
                // it has none or holds the same playlist.
                boolean updateMediaService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list starts with repeat off and keeps the shuffle order read before the
                // swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
                Playlist newPlaylist = Radio173218_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    // setPlaylistAsCurrent runs before refreshList, so the service's current track
                    // is located in the new list first.
                    setPlaylistAsCurrent(playlist);
                    refreshList();
                    // The freshly loaded list is saved back.
                    savePlaylist();
                    if (updateMediaService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateProgress();

                    // Paused playback of this playlist resumes blinking, as after connecting.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list: expand from resources, which answers later with
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateMediaService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistOrder = getPlaylistOrder();
                Playlist newPlaylist = Radio173218_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistOrder;
                    setPlaylistAsCurrent(playlist);
                    refreshList();
                    if (updateMediaService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops after expansion even when no list arrived.
                stopRefreshAction();
            } else if ("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Puts the new playlist into the service while keeping its current track. If the service's
     * list equals the screen's, the new list takes over with the service's player state. If it is
     * the same playlist as another instance, the index comes from the service list when it still
     * points at the service's current item, otherwise from the new list, by item then by URI. A
     * different playlist in the service is left untouched.
     */
    private void setPlaylistAsCurrent(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (! currentPlaylist.isEqualTo((Object) playlist)) {
                    if (currentPlaylist.isSamePlaylist(newPlaylist)) {
                        int currentIndex = currentPlaylist.getCurrentIndex();
                        if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem currentTrack = audioService.getCurrentItem();
                            if (currentTrack != null) {
                                currentIndex = newPlaylist.indexOf(currentTrack);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        // An index of -1 or out of range leaves the new list's current index as it
                        // was.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return;
                    }
                }
                // The player state is copied so the rows show what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background pass that checks each playlist item against the cache service and returns whether
     * any cache status changed; onPostExecute redraws the rows on true. It reads the screen's
     * fields through activity.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio173218 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist localPlaylist = this.activity.playlist;
            boolean isPlaylistUpdated = false;
            if (localPlaylist != null && this.activity.audioCacheService != null) {
                // Storage and download permission are read once for the whole pass.
                boolean isCachingEnabled = NetworkState.isStorageAvailable();
                boolean isAutoDownloadEnabled = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // A playlist that is not the service's compares each item against the empty
                    // item instead of the service's current track.
                    AudioItem clientAudioItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = this.activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheFileId = audioItem.uri;
                            boolean isClientAudioItemEqual = audioItem.matches(clientAudioItem);
                            if (this.activity.audioCacheService.isDownloaded(cacheFileId)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheFileId);
                                boolean isCachedFileAvailable;
                                // Items marked cached stay so only while caching is available and
                                // the named file exists; otherwise they are unmarked.
                                if (cacheItem.cached) {
                                    isCachedFileAvailable = isCachingEnabled && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!isCachedFileAvailable) {
                                        this.activity.audioCacheService.setCached(cacheFileId, false);
                                        isPlaylistUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Downloaded but not yet marked: marked cached if the file
                                    // exists, otherwise reset to NONE.
                                    isCachedFileAvailable = isCachingEnabled && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (isCachedFileAvailable) {
                                        this.activity.audioCacheService.setCached(cacheFileId, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheFileId, CacheItem.CacheState.NONE);
                                    }
                                    isPlaylistUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is allowed;
                                // items left PLAYING or STREAMING that are not the service's
                                // current track become STOPPED.
                                if (isAutoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isClientAudioItemEqual)) {
                                    this.activity.audioCacheService.setStatus(cacheFileId, CacheItem.CacheState.STOPPED);
                                    isPlaylistUpdated = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED; when
                            // the service is stopped the item is skipped.
                            if (isCurrentPlaylist && isClientAudioItemEqual) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(cacheFileId, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheFileId, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setStatus(cacheFileId, CacheItem.CacheState.PAUSED);
                                }
                                isPlaylistUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; continue skips items that needed
                    // no change.
                    int length = this.activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheFileId = audioItem.uri;
                            if (this.activity.audioCacheService.isDownloaded(cacheFileId)) {
                                boolean isCachedFileAvailable;
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(cacheFileId);
                                if (cacheItem.cached) {
                                    isCachedFileAvailable = isCachingEnabled
                                            && this.activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)))
                                            .exists();
                                    if (!isCachedFileAvailable) {
                                        this.activity.audioCacheService.setCached(cacheFileId, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCachedFileAvailable = isCachingEnabled && this.activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (isCachedFileAvailable) {
                                        this.activity.audioCacheService.setCached(cacheFileId, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheFileId, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                isPlaylistUpdated = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(isPlaylistUpdated);
        }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object _result) {
        Boolean isPlaylistUpdated = (Boolean)_result;
        // Redraws only when not cancelled, something changed and the list still exists.
        if (!isCancelled() && isPlaylistUpdated && activity.recycler != null) {
            RecyclerView.Adapter adapter = activity.recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    }

}
