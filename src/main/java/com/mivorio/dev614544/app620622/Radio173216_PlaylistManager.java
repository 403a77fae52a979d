/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Callers start it with ACTION_ intents, and createLoadIntent
 * builds a load one. onHandleIntent dispatches each intent to loadPlaylist or savePlaylist, or
 * expands inline. Each step records a PlaylistStatus through setStatus, both in a volatile field
 * and in private SharedPreferences, where static helpers such as getStatus read it. The loaded or
 * expanded playlist sits in a static field shared by all instances, so EXPAND and SAVE work on
 * whatever LOAD, EXPAND or setCurrentPlaylist stored last. A CANCEL intent is acted on in
 * onStartCommand, which flags the running loader and expander and stops the service.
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

public class Radio173216_PlaylistManager extends IntentService {
    /**
     * Intent actions handled by onHandleIntent and onStartCommand; they all begin with the prefix
     * returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers registered
     * inside this app's process get them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_EXPANDED = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_LOADED = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_SAVED = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix without the Radio173216 segment, so they do not start with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key under which setStatus persists the status and getStatus reads it
     * back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onStartCommand and read on the worker thread, hence volatile; nothing in this class
     * resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent expander and loader so that onStartCommand and onDestroy can cancel
     * work still running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast
     * report this field, not the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio173216_PlaylistManager() {
        super("Radio173216_PlaylistManager");
    }

    /**
     * Puts the current status field under EXTRA_STATUS, so callers set the error status before
     * calling this; a null filename or playlist id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sets max age 0, which loadPlaylist treats as no age limit, so a saved playlist of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Radio173216_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the playlist read from filename, or null when loading stopped, the file is missing
     * or unreadable, or the saved copy is too old. The reason is left in status, except when the
     * loader reports cancel or failure; then status stays as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    // Stopped before the playlist was read.
                    return null;
                }
                // A max age of zero or less turns the check off. With maxAgeMillis 86400000 and a
                // timestamp two days back, age is 172800000 and the result is STALE; a timestamp
                // later than now gives a negative age and is STALE too.
                long age = now - loader.timestamp;
                if (!(maxAgeMillis <= 0L) && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads preferences rather than the field, so any component with a Context sees the status;
     * the result is UNKNOWN when nothing was stored. setStatus stores enum names, which valueOf
     * maps back.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                storedStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return storedStatus;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ constant.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614544.app620622.Radio173216.PlaylistManager.";
    }

    /**
     * These checks go through getStatus, so they reflect the last committed status even when
     * called from another component.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio173216_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING.
     * On success status moves from SAVING to SAVED before BROADCAST_SAVED is sent. An IOException
     * ends in ERROR_SAVING, with an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces the field, so a cancel that arrives
            // now targets this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send a broadcast that the playlist was saved.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field first, then commits synchronously, so getStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get an instance of local broadcast manager to send local messages to the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left untouched. Otherwise a loader still loading or saving
        // is marked CANCELLED, and a pending or running expander is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename;
        String playlistId;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so that isLoadingOrExpanding returns true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                boolean error = false;
                if (filename == null || "".equals(filename)) {
                    error = true;
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checks the service flag, the loader, and any expander left from an earlier
                    // EXPAND; if any of them is set, a loaded playlist is discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancelled while loading: report it as an error
                        // instead of a loaded or not loaded broadcast.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistLoaded(playlist);
                        // Send a broadcast that the playlist has been loaded.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio173216_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    } else {
                        // Send a broadcast indicating that the playlist
                        // wasn't loaded and its
                        // status.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Gives the reason, for example STALE, NOT_FOUND or ERROR_LOADING from
                        // loadPlaylist, or still LOADING when the loader reported failure.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
                // Reached only for a null or empty filename.
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                boolean error = false;
                // Captured before the null check so that error broadcasts carry the id, or omit it
                // when there is no playlist.
                playlistId = currentPlaylist != null ? currentPlaylist.id : null;
                if (currentPlaylist == null) {
                    error = true;
                } else {
                    // Each resource id falls back to 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set and a filename that is not empty; a null filename
                    // still passes here, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        // Cancelled before expanding: report it as an error.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before expanding so that
                                // onStartCommand can cancel it midway; description, author and
                                // image URL are copied from the current playlist.
                                expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    final String mp3Files[] = resources.getStringArray(filesResId);
                                    final String titles[] = resources.getStringArray(titlesResId);
                                    final String descriptions[] = resources.getStringArray(descriptionsResId);
                                    final String trackTypeStrings[] = resources.getStringArray(trackTypesResId);
                                    expander.description = currentPlaylist.description;
                                    expander.author = currentPlaylist.author;
                                    expander.imageUrl = currentPlaylist.imageUrl;
                                    // The four arrays are passed in the same order as their
                                    // resource ids, and build() produces the new playlist.
                                    newPlaylist = expander.expand(mp3Files, titles, descriptions, trackTypeStrings).build();
                                }
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        // If we were cancelled while expanding, let the UI know.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion; the
                        // static field is switched to newPlaylist only afterwards.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        // Send a broadcast that the playlist was expanded.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio173216_PlaylistManager.currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                        // Status then moves on from EXPANDED to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // A null result without cancellation counts as an expand error.
                        error = true;
                    }
                }
                if (error) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored even when savePlaylist then rejects a null playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist currentPlaylist = getCurrentPlaylist();
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the loader state and the expander cancel are each checked at a
                // different point in onHandleIntent.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Terminate service immediately
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
