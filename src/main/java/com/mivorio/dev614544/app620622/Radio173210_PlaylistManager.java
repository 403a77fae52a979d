/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast. Each step records its progress through setStatus, which writes it
 * to mStatus and to a private SharedPreferences entry, so the static getStatus helpers can read it
 * from any context. A successful load or expand replaces the static currentPlaylist. A later
 * expand or save reads that playlist, so it must first be set by a load or by setCurrentPlaylist.
 * Cancel intents are acted on in onStartCommand on the main thread, which sets flags that
 * onHandleIntent and the loader and expander check.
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

public class Radio173210_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built by appending to this prefix, which ends in a dot;
     * PREFS_FILENAME is the same text without that dot.
     */
    private static final String ACTION_BASE = "com.mivorio.dev614544.app620622.Radio173210.PlaylistManager.";

    private static final String ACTION_BASE_BROADCAST = ACTION_BASE + "broadcast.";

    private static final String EXTRA_BASE = "com.mivorio.dev614544.app620622.PlaylistManager.extra.";

    /**
     * Broadcast action for when the playlist has successfully been loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED = ACTION_BASE_BROADCAST + "PLAYLIST_LOADED";

    /**
     * Broadcast action for when the playlist has not successfully been loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action for when the playlist was successfully expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED";

    /**
     * Broadcast action for when the playlist was successfully saved.
     */
    public static final String ACTION_PLAYLIST_SAVED = ACTION_BASE_BROADCAST + "PLAYLIST_SAVED";

    /**
     * Broadcast action for when an error occurs.
     */
    public static final String ACTION_PLAYLIST_ERROR = ACTION_BASE_BROADCAST + "ERROR";

    /**
     * The extra with this key contains the name of the playlist file.
     */
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

    /**
     * The broadcast extra with this key contains the playlist's unique identifier.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

    /**
     * Carries a PlaylistStatus name taken from mStatus.name(), on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

    /**
     * The extra with this key contains the maximum age in milliseconds of the playlist file.
     * An older file is treated as stale and not loaded; zero or less disables the check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

    /**
     * Resource IDs of the string arrays read by ACTION_EXPAND; an absent extra reads as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

    /**
     * Extra if it is to be set to true after expanding a playlist will save the result.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Drops the trailing dot of ACTION_BASE, giving the name of the preferences file that holds
     * PREF_STATUS.
     */
    private static final String PREFS_FILENAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);

    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_BASE_ACTION = ACTION_BASE + "action.";

    private static final String ACTION_LOAD = ACTION_BASE_ACTION + "LOAD";

    private static final String ACTION_EXPAND = ACTION_BASE_ACTION + "EXPAND";

    private static final String ACTION_SAVE = ACTION_BASE_ACTION + "SAVE";

    public static final String ACTION_CANCEL = ACTION_BASE_ACTION + "CANCEL";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. It is used only when a load intent lacks
     * EXTRA_MAX_AGE_MILLISECS; createLoadIntent sets 0, so its loads skip the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;     // 1 day.

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

    /**
     * Static, so every instance shares it and it outlives a destroyed service while the process
     * lives; it holds the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set on the worker thread and read by onStartCommand and onDestroy on the main thread so that
     * they can cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander mExpander;

    private volatile Playlist.PlaylistLoader mLoader;

    private LocalBroadcastManager mBroadcastManager;

    /**
     * Only ever set to true, by a cancel intent; after that, load and expand work in this instance
     * ends as cancelled.
     */
    private volatile boolean mCancelled;

    public Radio173210_PlaylistManager() {
        super("Radio173210_PlaylistManager");
    }

    /**
     * Sets max age 0, so loadPlaylist accepts the file whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173210_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and the age check
     * passed; otherwise it returns null and the status gives the reason. A cancelled or failed
     * load that throws nothing leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Assigned before load runs so that a cancel arriving mid-load can mark this loader.
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader != null) {
            try {
                // Note the time before opening the file.
                long currentTime = System.currentTimeMillis();
                mLoader.load(this, filename);

                if (!mLoader.isCancelled() && !mLoader.isFailed()) {
                    // Check the age of the file.
                    long age = currentTime - mLoader.timestamp;
                    // Example: with maxAgeMillis of 86,400,000, a file written 25 hours ago gives
                    // age = 90,000,000 and is stale. A timestamp later than the current time makes
                    // age negative, which also counts as stale while the check is on.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = mLoader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first; the reverse order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the value persisted by setStatus, falling back to UNKNOWN when nothing is stored;
     * valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Each of these helpers reads the preferences afresh on every call.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All broadcasts go through this manager, so they rely on onCreate having run first.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save under way is not marked
        // cancelled.
        if (mStatus != PlaylistStatus.SAVING && mLoader != null) {
            if (mLoader.isLoading() || mLoader.isSaving()) {
                mLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }

        // Only a pending or running expander is cancelled.
        if (mExpander != null && (mExpander.isPending() || mExpander.isRunning())) {
            mExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored before reading so that isLoadingOrExpanding reports true throughout the load.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            // A missing or empty filename fails at once with ERROR_LOADING, without creating a
            // loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Checked after loading: a cancel intent, a cancelled loader, or a cancelled expander
            // left from earlier in this instance all discard the result and give
            // CANCELLED_LOADING.
            if (mCancelled ||
                    (mLoader != null && mLoader.isCancelled()) || (mExpander != null && mExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            Intent broadcast;

            // On success the status stays FRESH from loadPlaylist; AudioService is told,
            // currentPlaylist is replaced, and the broadcast carries the filename and playlist id.
            if (playlist != null) {
                if (playlist != null) {
                    AudioService.onPlaylistLoaded(playlist);

                    broadcast = new Intent();

                    broadcast.setAction(ACTION_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    setCurrentPlaylist(playlist);

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    mBroadcastManager.sendBroadcast(broadcast);
                }
            } else {
                // A null playlist sends NOT_LOADED with the status explaining why, for example
                // STALE or NOT_FOUND.
                broadcast = new Intent();

                broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_STATUS, mStatus.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);

                mBroadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the stored playlist; when none is set, ERROR_EXPANDING is
            // broadcast with no filename or id.
            Playlist original = getCurrentPlaylist();

            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = original.id;

            // Get the IDs of the resources.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the extra set and a non-empty filename. A null filename passes this
            // test, but savePlaylist then rejects it and broadcasts ERROR_SAVING.
            boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) &&
                    !"".equals(filename);

            Playlist playlist = null;

            // A cancel that arrived earlier stops here, before any resources are read.
            if (mCancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else if (original != null) {
                Resources res = getResources();

                if (res != null) {
                    // Create the expander.
                    mExpander = new Playlist.PlaylistExpander(original.id, original.title);
                    if (mExpander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(trackTypeResId);

                        // Carry the playlist's properties over to the expanded playlist.
                        mExpander.description = original.description;
                        mExpander.author = original.author;
                        mExpander.imageUrl = original.imageUrl;

                        // The expanded playlist keeps the original's id and title, which the
                        // expander received in its constructor.
                        playlist = mExpander.expand(files, titles, descriptions, types).build();
                    } else {
                        playlist = null;
                    }
                }
            }

            // Cancelling during expand discards the result even if one was built.
            if (mExpander != null && mExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                // AudioService is told about the original playlist before currentPlaylist is
                // replaced by the expanded one.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(original);

                Intent broadcast;

                broadcast = new Intent();

                broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                mBroadcastManager.sendBroadcast(broadcast);

                // The save runs after the EXPANDED broadcast, moves the status on to SAVED or
                // ERROR_SAVING, and sends its own broadcast.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or filename ends as
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * The error flag is cleared only once save returns, so rejected input or an IOException both
     * end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy will not cancel this save.
            setStatus(PlaylistStatus.SAVING);

            mLoader = new Playlist.PlaylistLoader(playlist);
            if (mLoader != null) {
                try {
                    mLoader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    error = false;

                    Intent broadcast = new Intent();

                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    mBroadcastManager.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The broadcast always carries the current status name; the filename and id are added only
     * when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();

        broadcast.setAction(ACTION_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, mStatus.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        mBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * commit writes synchronously, so a getStatus call right after this one sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        mStatus = status;

        SharedPreferences preferences = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The returned prefix still includes its trailing dot.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, so a cancel takes effect
        // while the worker is still loading or expanding.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            mCancelled = true;
            if (mLoader != null) {
                mLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
            if (mExpander != null) {
                mExpander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued here, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
