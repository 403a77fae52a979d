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
 * IntentService handles one intent at a time on a worker thread. ACTION_CANCEL is also acted on in
 * onStartCommand on the main thread, so loader, expander, cancelled and status are volatile.
 */
public class Radio173205_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager.action.CANCEL";

    /**
     * Every broadcast action contains ".broadcast."; getActionPrefix cuts at that segment, so
     * renaming it changes the prefix returned.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR =
            "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";

    /**
     * Status is persisted in this preferences file so the static getStatus can read it while no
     * service instance exists.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";
    
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast read this
     * field, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    /**
     * Static so it outlives the service instance. It is replaced only by a successful load, a
     * successful expand, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;  // most recently loaded or expanded playlist
    
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Radio173205_PlaylistManager() {
        super("Radio173205_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the playlist from the
     * specified file, without any limit on the playlist's age.
     * <p/>
     * Once loaded, an ACTION_PLAYLIST_LOADED broadcast is sent with the
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID parameters.
     * <p/>
     * If the playlist could not be loaded, an ACTION_PLAYLIST_NOT_LOADED broadcast
     * is sent with the EXTRA_STATUS and EXTRA_FILENAME parameters.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio173205_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist. Without this extra, onHandleIntent would
        // default to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the specified file.
     *
     * @param filename Name of the file from which to load the playlist.
     * @param maxAgeMillis If &gt; 0, then this is the maximum age of the playlist file. If the
     * file is older than that, or its age is negative, null will be returned.
     * A value of 0 bypasses this check altogether.
     * @return the loaded Playlist, or null if the playlist could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can cancel it while load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading. With maxAgeMillis 86,400,000 (24 h), a
                // timestamp 90,000,000 ms old is STALE, and a timestamp in the future (negative
                // diff) is STALE too.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);

                // Here the status is left as the caller set it (LOADING) and null is returned; the
                // caller reports the outcome.
                if (loader.isCancelled() || loader.isFailed()) {
                    // Loading was cancelled or failed - nothing to return
                } else {
                    // Successfully loaded. Check the playlist's age.
                    boolean expired = false;
                    if (maxAgeMillis > 0) {
                        long diffTime = currentTimeMillis - loader.timestamp;
                        expired = (diffTime < 0 || diffTime > maxAgeMillis);
                    }
                    if (expired) {
                        // A stale playlist is not converted and null is returned, so the caller
                        // sends ACTION_PLAYLIST_NOT_LOADED carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Convert playlist to required format
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so it must be caught first to give
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the current status from the last operation on the playlist.
     * 
     * @param contextWrapper required in order to access SharedPreferences file.
     * 
     * @return Current status. This can be:<br>
     * UNKNOWN - it's not known whether the playlist has been loaded or not<br>
     * NOT_FOUND - the playlist wasn't found<br>
     * ERROR_LOADING - there was an error loading the playlist<br>
     * STALE - the playlist is too old<br>
     * FRESH - the playlist is fresh<br>
     * LOADING - currently in the process of loading the playlist<br>
     * CANCELLED_LOADING - the loading operation was cancelled<br>
     * EXPANDING - the playlist is being expanded<br>
     * ERROR_EXPANDING - an error occurred while expanding the playlist<br>
     * CANCELLED_EXPANDING - the expanding was cancelled<br>
     * EXPANDED - the playlist is loaded and expanded, ready to use<br>
     * SAVING - saving a playlist to file<br>
     * ERROR_SAVING - there was an error saving the playlist to a file<br>
     * SAVED - the playlist was successfully saved<br>
     * <p/>
     * The value is read from the SharedPreferences file, so it is still available
     * after the service has been stopped.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, e.g. after a constant is renamed.
            retval = PlaylistStatus.valueOf(preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retval;
    }

    /**
     * Returns the fully qualified string used as the first part of an Intent Action.
     * This is used to identify intent actions belonging to the PlaylistManager.
     * 
     * @return package and class name of PlaylistManager class.
     */
    public static String getActionPrefix() {
        // Cuts before the last "broadcast", giving
        // "com.mivorio.dev614544.app620622.Radio173205.PlaylistManager." with its trailing dot,
        // which both the action.* and broadcast.* names start with.
        return ACTION_PLAYLIST_EXPANDED.substring(0, ACTION_PLAYLIST_EXPANDED.lastIndexOf("broadcast"));
    }
    
    /**
     * Sets the current playlist to be returned from future calls to
     * {@link #getCurrentPlaylist()}.
     * 
     * @param playlist the playlist to set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Expands the current playlist using the specified resource arrays. Once expanded,
     * an ACTION_PLAYLIST_EXPANDED broadcast is sent with the EXTRA_PLAYLIST_ID parameter,
     * and the expanded playlist becomes the current playlist. If saveToFile is true,
     * the expanded playlist is then saved to the specified file.
     *
     * @param playlist the playlist to expand
     * @param playlistId ID of the playlist to expand
     * @param saveToFile if true, save the expanded playlist to a file with the specified name
     * @param filename if saving to file, name of expanded file
     */
    private void expandPlaylist(Playlist playlist, String playlistId, int filesResId, int titlesResId,
                                int descriptionsResId, int trackTypesResId, boolean saveToFile, String filename) {
        Playlist expandedPlaylist = null;

        // A cancel received before this intent ran skips expansion entirely.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
        } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
                // Kept in a field so onStartCommand and onDestroy can cancel it while expand()
                // runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                    // getStringArray throws Resources.NotFoundException for an id that is not a
                    // string array, including the 0 used when an extra was missing.
                    String[] original_filenames = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                    // Metadata not passed to the constructor is copied across so the expanded
                    // playlist keeps it.
                    expander.author = playlist.author;
                    expander.imageUrl = playlist.imageUrl;
                    expander.description = playlist.description;

                    expandedPlaylist = expander.expand(original_filenames, titles, descriptions, trackTypes).build();
                }
            }
        }

        // A cancel takes precedence over any result expand() returned.
        if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Send new playlist to other parts of app that require it
            AudioService.onPlaylistExpanded(playlist);

            if (expandedPlaylist != null) {
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_EXPANDED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before the broadcast so receivers calling getCurrentPlaylist() get the
                // expanded playlist.
                Radio173205_PlaylistManager.currentPlaylist = expandedPlaylist;
                intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcastManager.sendBroadcast(intent);
            }
            // Saving runs after the expanded broadcast, so receivers see ACTION_PLAYLIST_EXPANDED
            // before any saved or save-error broadcast.
            if (saveToFile) {
                savePlaylist(expandedPlaylist, filename);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
        }
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. Success returns
     * early, so the tail runs only on failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field. onDestroy leaves it alone while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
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
     * Used internally to update the playlist status and write it to file.
     *
     * @param status the new status of the playlist.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is updated first, so a broadcastError call right after this reports the new
        // status.
        this.status = status;

        // Persist the value so the status can still be read after the
        // service has been stopped.
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, status.name());
                // commit() writes synchronously on the calling thread, so a getStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends an ACTION_ERROR broadcast with the current status and the specified information.
     *
     * @param filename   filename requested if a playlist load/save error
     * @param playlistId playlist that failed to expand if an expanding error
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field, so callers set the error status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist, i.e. the one most recently set, loaded or expanded.
     *
     * @return the current playlist, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Convenience method to check whether the PlaylistManager is expanding.
     *
     * @param contextWrapper required in order to access SharedPreferences file.
     *
     * @return true if PlaylistManager is expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to check whether the PlaylistManager is loading or expanding.
     *
     * @param contextWrapper required in order to access SharedPreferences file.
     *
     * @return true if PlaylistManager is loading or expanding, otherwise false.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Convenience method to check whether the PlaylistManager is saving or expanding.
     *
     * @param contextWrapper required in order to access SharedPreferences file.
     *
     * @return true if PlaylistManager is saving or expanding, otherwise false.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;   // if not saving, cancel
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();   // cancel expanding
        }

        super.onDestroy();
    }

    // Handles ACTION_CANCEL as soon as it arrives, before any queued intents
    // are processed, and stops the service.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, so ACTION_CANCEL takes effect while an
        // earlier intent may still be running on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so every later load or expand handled by this instance reports
                // cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;  // request cancelling
                }
                if (expander != null) {
                    expander.cancel();  // request cancelling
                }
                stopSelf();  // ensures no more intents are processed in the queue
            }
        }
        // super still queues the intent, so ACTION_CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Persisted first so isLoading() reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is absent: 24*60*60*1000 = 86,400,000
                // ms. createLoadIntent always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);  // 24 hours
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    // If no filename provided, can't do anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    boolean cancelBecauseLoaderCancelledLoading =
                            (loader != null && loader.isCancelled());  // loader was cancelled
                    boolean cancelBecauseExpanderExpanding =
                            (expander != null && expander.isCancelled());  // expander was cancelled
                    // Cancellation wins over a loaded playlist: currentPlaylist is not replaced
                    // and no LOADED broadcast follows.
                    if (cancelled || cancelBecauseLoaderCancelledLoading || cancelBecauseExpanderExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send new playlist to other parts of app that require it
                            AudioService.onPlaylistLoaded(playlist);

                            Intent intentResponse = new Intent();
                            intentResponse.setAction(ACTION_PLAYLIST_LOADED);
                            intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set playlist as current playlist before returning it
                            currentPlaylist = playlist;
                            intentResponse.putExtra(EXTRA_FILENAME, filename);
                            intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentResponse);
                        }
                    } else {
                        // playlist couldn't be loaded. Broadcast the status.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, ERROR_LOADING or STALE, or still LOADING
                        // if the loader failed without throwing.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Only the current playlist can be expanded.
                Playlist playlist = currentPlaylist;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveToFile = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (playlist != null) {
                    expandPlaylist(playlist, playlist.id, filesResId, titlesResId, descriptionsResId, trackTypesResId,
                            saveToFile, filename);
                } else {
                    // No playlist loaded to be expanded.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither filename nor playlist id is known, so the error carries only the
                    // status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Already handled in onStartCommand()
            }
        }
    }

}
