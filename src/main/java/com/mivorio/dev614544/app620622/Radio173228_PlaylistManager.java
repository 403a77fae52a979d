/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and may reject
 * it as too old, EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's id, name and metadata, and SAVE writes the current playlist to a file. Each task
 * reports its result as a local broadcast. A successful load or expand replaces the shared static
 * currentPlaylist, which later EXPAND and SAVE intents work on. Every status change is committed
 * to private SharedPreferences so the static readStatus helpers can poll it, while CANCEL is acted
 * on in onStartCommand by setting flags that the worker checks between steps.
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

/**
 * Queued intents are handled one at a time by onHandleIntent on a worker thread, while
 * onStartCommand and onDestroy run on the main thread, so the fields both sides touch are
 * volatile.
 */
public class Radio173228_PlaylistManager extends IntentService {
    /**
     * Actions which can be sent in an Intent
     */
    private static String ACTION_LOAD = "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.action.LOAD";
    private static String ACTION_EXPAND = "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.action.EXPAND";
    private static String ACTION_SAVE = "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.action.SAVE";
    private static String ACTION_CANCEL = "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions
     */
    private static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static String BROADCAST_ERROR = "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.broadcast.ERROR";

    /**
     * Broadcast parameters
     */
    private static String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
    private static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
    private static String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
    private static String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
    private static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";

    /**
     * Key in the preferences file under which setStatus stores the status constant's name.
     */
    private static String STATUS = "STATUS";

    /*
    The current playlist
     */
    private static Playlist currentPlaylist;

    /*
      A loader for the playlist
    */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /*
     An expander for the playlist
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Broadcast manager to use
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The status of the most recently-requested task, regardless of whether a task is running or not.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
    This gets set if the service is asked to stop
    */
    private volatile boolean cancelled;

    /**
     * Returns the prefix shared by every action and broadcast string above, which a caller can use
     * to recognise them.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614544.app620622.Radio173228.PlaylistManager.";
    }

    /**
		 * An Intent to load a playlist, without a limit on its age
		 * @param context
		 * @param filename
		 * @return An Intent that can be used to start the service to load the playlist
		 */

 static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173228_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check, because loadPlaylist enforces maxAge only when it is
        // positive; without this extra, onHandleIntent falls back to its own default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
		 * Tests whether a playlist is currently loading i.e. set to LOADING or EXPANDING
		 * @param context
		 * @return True if a playlist is currently loading
		 */
    static boolean isLoading(ContextWrapper context) {
        // The status is read from preferences, not from the instance field, so any component can
        // call this without a reference to the service, and it still returns the last committed
        // value after the service has stopped.
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Uses the same preference-backed status as isLoading.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts here as well as in isLoading, so during an expand both helpers return
        // true.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and MODE_PRIVATE must match setStatus, or readers and the writer see
        // different files.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager", Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN; valueOf throws IllegalArgumentException for any string that
        // is not a PlaylistStatus constant name, so only setStatus should write this key.
        if ((prefs != null) && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Load a playlist from a file, rejecting it if it is older than maxAge (when maxAge is positive)
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // The loader is kept in a field so that onStartCommand or onDestroy can mark it cancelled
        // from the main thread while load runs here.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so age is measured from the start of loading.
                long loadTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader reports cancelled or failed without throwing, null is returned and
                // the status is left at whatever it was before, which is LOADING when called from
                // onHandleIntent.
                if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
                    // Do we need to check whether the loaded file is not too old?
                    long age = loadTime - playlistLoader.timestamp;
                    // Example: loadTime 10000 and timestamp 4000 give age 6000, so maxAge 5000
                    // marks the file STALE and returns null. A negative age, meaning a timestamp
                    // later than loadTime, is also STALE, and maxAge 0 accepts any age.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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
     * Replaces the shared playlist directly without touching the status; the next EXPAND or SAVE
     * works on it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to the given file and broadcast the result
     *
     * @param playlist
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty input ends in ERROR_SAVING, and the error broadcast then carries no
        // filename extra when filename is null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused to wrap the playlist for writing; because the status is
        // SAVING, onDestroy does not mark this loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                // SAVED is committed before the broadcast, so a receiver that calls readStatus
                // already sees it.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Update the playlist status and store it in the shared preferences
     *
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcastError and onDestroy in this instance read it
        // rather than the preferences.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614544.app620622.Radio173228.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                // commit writes synchronously, so the stored status is on disk before the caller
                // goes on to broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it is now, so every caller sets the error status before
        // calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Create a new instance
     */
    public Radio173228_PlaylistManager() {
        super("Radio173228_PlaylistManager");
    }

    /**
     * Retrieve a local broadcast manager
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcastManager is set before
        // onHandleIntent or savePlaylist use it; these broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Interrupt the loader or expander, if still running, before destroying the service.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise an active loader's state is set to
        // CANCELLED, which its isCancelled check reports.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle an Intent: Load, Expand, Save or Cancel playlist
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        Resources res = null;
        Playlist playlist = null;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed before the filename is checked, so pollers see the request
            // right away.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent; createLoadIntent always sets
            // zero.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAge);
            // The cancel flags are checked after the load returns, so a CANCEL that arrives during
            // loading is reported as CANCELLED_LOADING even if the load finished. playlistExpander
            // may still hold the expander from an earlier EXPAND in this instance.
            if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // AudioService is told before the playlist is stored as currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status stays FRESH from loadPlaylist; currentPlaylist changes only on
                    // this success path.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // A null playlist means STALE, NOT_FOUND, ERROR_LOADING or a still-LOADING status
                // after a silent failure, and that value is sent in EXTRA_STATUS.
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy of the shared playlist, so a setCurrentPlaylist call during
            // expansion does not change which playlist is expanded.
            Playlist loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(/*filename=*/null, /*playlistId=*/null);
                return;
            }
            String playlistId = loadedPlaylist.id;
            // Each of these extras defaults to 0, which is not a valid resource id, so callers
            // must supply all four array ids for getStringArray to succeed.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: an empty filename forces saveAfter false, but a missing one gives null, and
            // "".equals(null) is false, so saveAfter can be true and savePlaylist then ends in
            // ERROR_SAVING.
            boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(/*filename=*/null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                res = getResources();
                if (res != null) {
                    // The expander is kept in a field so that a CANCEL handled on the main thread
                    // can reach it during expand.
                    playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                    if (playlistExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = playlistExpander;
                        expander.description = loadedPlaylist.description;
                        expander.imageUrl = loadedPlaylist.imageUrl;
                        expander.author = loadedPlaylist.author;
                        // The four arrays are passed by position; description, imageUrl and author
                        // are copied over from the loaded playlist.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel seen on the expander overrides any playlist that was built.
            if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(/*filename=*/null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives loadedPlaylist, the playlist before expansion, and is
                // called before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(loadedPlaylist);
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(/*filename=*/null, playlistId);
                return;
            }
            // The optional save runs only after the expanded broadcast, on the same worker thread,
            // so any queued intent waits until it finishes.
            if (saveAfter)
                savePlaylist(playlist, filename);
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is committed here and again inside savePlaylist; a null currentPlaylist makes
            // savePlaylist report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * If there is a cancel request, mark the loader as cancelled, cancel the expander, then stop the service.
     *
     * @param intent
     * @param flags
     * @param startId
     * @return The result of the superclass implementation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the flags reach the
            // worker while it is still busy with an earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf without a start id asks the service to stop even with intents still
                // queued, and onDestroy then repeats the cancellation on the loader and expander.
                stopSelf();
            }
        }
        // The superclass call still queues this intent, and onHandleIntent does nothing for
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
