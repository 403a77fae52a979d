/*
 * Runs playlist work on the IntentService's worker thread: load, expand and save requests arrive
 * as intents, and their results go out as local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, so other components can poll
 * it through readStatus and the is... helpers. The loaded or expanded playlist sits in a static
 * field shared across service instances, so expand and save only have a source after a successful
 * load or a setCurrentPlaylist call. Cancel requests are intercepted in onStartCommand on the main
 * thread, which sets a flag and marks the active loader and expander cancelled for the worker to
 * notice.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that can be used to parse a playlist file, or build
 * a playlist file.
 */
public class Radio173195_PlaylistManager extends IntentService {
    /**
     * Prefix for the request actions and, through BROADCAST_PREFIX, the broadcast actions; extras
     * use the separate EXTRA_PREFIX string.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173195.PlaylistManager.";
    // Actions
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    /**
     * Acted on in onStartCommand; when the same intent later reaches onHandleIntent it matches a
     * branch that does nothing.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Broadcast actions
    public static final String BROADCAST_PREFIX =
                ACTION_PREFIX + "broadcast.";
    /**
     * Sent for every failed or cancelled request, carrying EXTRA_STATUS from the status field and,
     * where known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent when a load returns no playlist without being cancelled; EXTRA_STATUS carries what the
     * load left behind, such as STALE or NOT_FOUND, or LOADING if the loader failed without
     * throwing.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // Extras

    public static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.extra.";
    /**
     * The four resource-id extras name string arrays read by EXPAND; an absent extra defaults to
     * 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME =
            EXTRA_PREFIX+"FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX+"PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";
    /**
     * Private, so only createLoadIntent sets it; if it is absent, onHandleIntent falls back to one
     * day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Mirrors the value written to SharedPreferences; broadcastError and the not-loaded broadcast
     * read this field, not the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Static so the result of a load survives into later expand and save requests and is visible
     * to other classes through the accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio173195_PlaylistManager() {
        super("Radio173195_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173195_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file, returning null if it is missing,
     * stale or could not be read.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMs) {
        Playlist playlist = null;
        // Kept in a field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Time is taken before loading, so age is measured from the start of the load;
                // with maxAgeMs = 86400000 (one day) and a timestamp 7200000 ms earlier, age is
                // 7200000 and the file is fresh, while a timestamp later than now gives a negative
                // age and counts as stale.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load that did not throw sets no status here and returns
                // null, leaving the caller's LOADING in place.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMs<=0 ||
                            ((age >= 0) && (age <= maxAgeMs))) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is its subclass; a
                // missing file is reported as NOT_FOUND rather than a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they work from any component with a Context;
     * nothing in onCreate resets it, so the last written value carries over between service
     * instances.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences("com.mivorio.dev614544.app620622.Radio173195.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // A stored name that matches no PlaylistStatus constant makes valueOf throw
                // IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an error broadcast;
     * otherwise the playlist is wrapped in a loader and written, ending in SAVED and
     * BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null)
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared field so cancellation can reach it, though onDestroy skips
            // cancelling while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Written to the field first so a broadcast built right after this call reports the new
        // status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614544.app620622.Radio173195.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus called from another component after
                // this returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the current status field, so every caller sets the failure status before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent is handled, so the broadcasting
        // methods can rely on it being set.
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left to finish when the service is destroyed; loads and
        // expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Callers other than createLoadIntent get a one-day freshness limit by default.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null
                        && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The load's result is dropped if cancellation arrived by any route: the
                    // service flag, the loader's own state, or an expander left over from an
                    // earlier request.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // AudioService is told about the new playlist before the broadcast
                            // goes out and before currentPlaylist is replaced.
                            AudioService.onPlaylistLoaded(playlist);
                            if (playlist != null) {
                                Intent playlistBroadcast = new Intent();
                                playlistBroadcast
                                        .setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistBroadcast
                                        .addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load,
                                // so a stale or missing file keeps the previous playlist.
                                currentPlaylist = playlist;
                                playlistBroadcast.putExtra(EXTRA_FILENAME,
                                        filename);
                                playlistBroadcast.putExtra(
                                        EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager
                                        .sendBroadcast(playlistBroadcast);
                            }
                        } else {
                            Intent notLoadedBroadcast = new Intent();
                            notLoadedBroadcast
                                    .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedBroadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedBroadcast.putExtra(
                                    EXTRA_STATUS, status.name());
                            notLoadedBroadcast
                                    .putExtra(EXTRA_FILENAME, filename);
                            broadcastManager
                                    .sendBroadcast(notLoadedBroadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Reached when no filename extra was given or it is empty; no load is
                    // attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    Playlist expanded = null;
                    String playlistId = source.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set a save is
                    // still tried and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpansion = !"".equals(filename)
                            && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Cancellation that arrived before expansion started skips reading resources
                    // entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(
                                    source.id, source.name);
                            if (expander != null) {
                                // Each of the four resource-id extras must name an existing
                                // string-array resource; the default id 0 matches none, and
                                // getStringArray then throws Resources.NotFoundException.
                                String[] fileNames = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                expander.title = source.title;
                                expander.description = source.description;
                                expander.author = source.author;
                                // The expander is built from the source's id and name, copies its
                                // title, description and author, and turns the four parallel
                                // arrays into a new playlist.
                                expanded = expander.expand(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Catches cancellation that arrived during expand; the first test stops a
                    // second error broadcast when the pre-check above already reported it.
                    if (status != PlaylistStatus.CANCELLED_EXPANDING
                            && expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the source playlist, while currentPlaylist below
                        // becomes the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        // Send notification after playlist is expanded
                        if (expanded != null) {
                            Intent playlistBroadcast = new Intent();
                            playlistBroadcast
                                    .setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistBroadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            playlistBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    expanded.id);
                            broadcastManager.sendBroadcast(playlistBroadcast);
                        }

                        // The save runs on this same worker call, so its SAVING, SAVED or
                        // ERROR_SAVING status replaces EXPANDED.
                        if (saveAfterExpansion) {
                            // Save playlist
                            savePlaylist(expanded, filename);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // Expansion was not cancelled but produced nothing, for example when
                        // getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand and no id
                    // to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so every later load or expand handled by this service
                // instance is treated as cancelled.
                cancelled = true;
                // Set the loader state to cancelled
                if (loader != null) {
                    // Writing the state directly is what makes loader.isCancelled true for the
                    // worker's checks in onHandleIntent and loadPlaylist.
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                // Cancel the expander
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service immediately
                stopSelf();
            }
        }

        // Passing the intent on also queues it for onHandleIntent, including CANCEL, which is then
        // ignored there.
        return super.onStartCommand(intent, flags, startId);
    }

}
