/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager. Each step also writes a PlaylistStatus
 * to SharedPreferences, so the static readStatus, isLoading, isExpanding and isSaving helpers can
 * query progress from other components without binding to the service. The static currentPlaylist
 * carries the result of a load into later expand and save requests. A cancel request is handled in
 * onStartCommand on the main thread, and it sets volatile flags that the worker checks after
 * loading or expanding.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio173231_PlaylistManager extends IntentService
{
    // Static strings
    private static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173231.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOTLOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms. Used only when a load intent carries no
     * max-age extra.
     */
    private static final long EXTRA_MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;

    private static final String SHARED_PREFS = "com.mivorio.dev614544.app620622.Radio173231.PlaylistManager";
    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
    private static final String SHARED_PREFS_KEY_STATUS_DEFAULT = PlaylistStatus.UNKNOWN.name();
    /**
     * Static, so it outlives this service instance. It is set after a successful load or expand,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;
    // Member variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public Radio173231_PlaylistManager()
    {
        super("Radio173231_PlaylistManager");
    }

    /* package */
    static Intent createLoadIntent( Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio173231_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander that the worker is busy with. The cancel intent is still passed to super and
     * queued, but no branch of onHandleIntent matches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default. A value of 0 or less disables
                // the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, EXTRA_MAX_AGE_MILLISECS_DEFAULT);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist( filename, maxAgeMillis);
                    // Cancellation wins over any loaded result. This includes an expander left
                    // cancelled by an earlier expand request.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // AudioService is notified before the broadcast goes out.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                        // Broadcast confirmation
                        if (loadedPlaylist != null) {
                            final Intent confirm = new Intent();
                            confirm.setAction(BROADCAST_LOADED);
                            confirm.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            confirm.putExtra(EXTRA_FILENAME, filename);
                            confirm.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(confirm);
                        }
                    } else {
                        // Broadcast unable to load
                        final Intent confirm = new Intent();
                        confirm.setAction(BROADCAST_NOTLOADED);
                        confirm.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is the one loadPlaylist left behind: STALE, NOT_FOUND or
                        // ERROR_LOADING. It is still LOADING when the loader reports failure
                        // without throwing.
                        confirm.putExtra(EXTRA_STATUS, status.name());
                        confirm.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(confirm);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Playlist expandedPlaylist;
                    String[] files = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypeStrings = null;
                    // Callers must supply all four resource ids. A missing one reads as 0, which
                    // is not a resource id, so getStringArray throws Resources.NotFoundException.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String desiredFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Both a non-empty filename and the flag are needed. A null filename still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(desiredFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before expansion starts ends the request here, with no
                    // expander created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that a cancel or onDestroy can reach it while
                            // expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                files = res.getStringArray(filesResourceId);
                                titles = res.getStringArray(titlesResourceId);
                                descriptions = res.getStringArray(descriptionsResourceId);
                                trackTypeStrings = res.getStringArray(trackTypesResourceId);
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // The cancel check comes first, so a result produced after a cancel is
                    // discarded.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion, while
                        // currentPlaylist below is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent confirm = new Intent();
                            confirm.setAction(BROADCAST_EXPANDED);
                            confirm.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            confirm.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(confirm);
                        }
                        // Saving happens after the EXPANDED broadcast, so receivers see that
                        // first, then SAVED or an ERROR_SAVING broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, desiredFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expand needs a playlist from an earlier load or from setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when currentPlaylist is
                // null.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the file's age
     * is within the limit. Otherwise it returns null and leaves a status behind. Example: with a
     * limit of 86,400,000 and a timestamp two days old, fileAge is 172,800,000, so the status is
     * STALE and the result is null. A timestamp later than now gives a negative age, which is also
     * STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist( String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field so that onStartCommand and onDestroy can mark it CANCELLED.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The current time is taken before loading, so time spent loading the file does
                // not count toward its age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    final long fileAge = now - playlistLoader.timestamp;
                    if((maxAgeMillis <= 0) || ((fileAge >= 0) && (fileAge <= maxAgeMillis))) {
                        playlist = playlistLoader.toPlaylist( this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING plus an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field used by load. onDestroy leaves this loader alone while the status
            // is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent confirm = new Intent();
                    confirm.setAction(BROADCAST_SAVED);
                    confirm.addCategory(Intent.CATEGORY_DEFAULT);
                    confirm.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(confirm);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell the failure kind apart. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String desiredFilename, String playlistId) {
        final Intent confirm = new Intent();
        confirm.setAction(BROADCAST_ERROR);
        confirm.addCategory(Intent.CATEGORY_DEFAULT);
        confirm.putExtra(EXTRA_STATUS, status.name());
        if (desiredFilename != null) {
            confirm.putExtra(EXTRA_FILENAME, desiredFilename);
        }
        if (playlistId != null) {
            confirm.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(confirm);
    }

    @Override
    public void onDestroy()
    {
        // A loader is not cancelled while the status is SAVING, so a save under way is left to
        // finish. A loader that is loading, or saving in any other status, is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing has been stored. A stored string that is not a PlaylistStatus
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SHARED_PREFS_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, SHARED_PREFS_KEY_STATUS_DEFAULT));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading( ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand may end in a save.
     */
    static boolean isSaving( ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
