/*
 * Runs playlist load, expand and save requests one at a time on a background worker, using
 * Playlist's loader and expander helpers, and reports each outcome through local broadcasts. A
 * loaded or expanded playlist is kept in a static field, so a later EXPAND or SAVE works on
 * whatever the last successful LOAD or EXPAND left there. Each step records a status both in
 * memory and in shared preferences, so other components can ask whether work is in progress
 * through the static query methods. A CANCEL request is caught in onStartCommand on the main
 * thread. It sets a flag and cancels the active loader or expander, which the worker thread checks
 * after its step finishes.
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

public class Radio173197_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, or one day. It is used only when a LOAD intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 3600 * 1000;
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This field and the expander field are written on the worker thread and read on the main
     * thread in onStartCommand and onDestroy, which is why they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last written to preferences. broadcastError and the NOT_LOADED broadcast
     * report this in-memory copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    private static final String PREFS_NAME = "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives a single service instance. It stays set until replaced, as long as
     * the process lives.
     */
    private static Playlist loadedPlaylist;
    /**
     * Once set by a CANCEL, it is never reset in this instance, so every later LOAD or EXPAND
     * handled before the service stops is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist. Intents built here
     * therefore accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173197_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio173197_PlaylistManager() {
        super("Radio173197_PlaylistManager");
    }

    /**
     * Returns the parsed playlist, or null if the load was cancelled, failed, stale, missing or
     * hit an I/O error. The loader is stored in the field before loading, so a CANCEL arriving
     * meanwhile can mark it cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (null != loader) {
            try {
                // The time is taken before the read, so the age is measured from when the load
                // began.
                final long loadCheckTime = System.currentTimeMillis();
                loader.load(this, filename);
                // For cancelled or failed loads the status is left unchanged, so the caller
                // decides how to report them.
                if (null != loader && loader.isCancelled()) {
                    return playlist;
                }
                if (null != loader && loader.isFailed()) {
                    return playlist;
                }
                // Example: maxAge 86,400,000 and a file saved 25 hours earlier gives age =
                // 90,000,000, which is STALE. A negative age (timestamp after now) is also STALE.
                final long age = loadCheckTime - loader.timestamp;
                // A non-positive max age means any stored playlist is accepted.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                    // toPlaylist is reached only for a finished, fresh load, and the status
                    // becomes FRESH only after it returns.
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    return playlist;
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Requires a non-null playlist and a non-empty filename. Otherwise it falls through to
     * ERROR_SAVING and an error broadcast carrying the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces the field, so a CANCEL during the save targets this save
            // rather than an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null != loader) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returns so that the error handling below runs only when the inputs were
                    // invalid or save threw.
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
     * Reads the status field, so callers set the failure status first. The filename and playlist
     * id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every outcome path sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of saving is left alone while the status is SAVING. Otherwise a
        // load or save still running is marked cancelled.
        if (PlaylistStatus.SAVING != this.status) {
            if (null != this.loader && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (null != this.expander && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so a later
        // request waits until this one returns.
        Playlist playlist;
        if (null == intent) {
            return;
        }
        final String action = intent.getAction();
        if (null == action) {
            return;
        }

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // With no extra, the default of one day applies. With 0 or a negative value, any
            // stored age is accepted.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (null != filename && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked first, so a cancelled load is never published even if a
                // playlist was parsed.
                if (this.cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (null != playlist) {
                    // AudioService gets the playlist before the LOADED broadcast, and only when
                    // the load was not cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                    if (null != playlist) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Publishing to the static field before broadcasting lets receivers read
                        // the playlist through getLoadedPlaylist as soon as they get the
                        // broadcast.
                        Radio173197_PlaylistManager.loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
            } else {
                // A null or empty filename skips loading entirely and is reported as a loading
                // error.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            playlist = null;
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by a previous LOAD or EXPAND. If none is held,
            // it reports ERROR_EXPANDING with no ids.
            final Playlist toExpand = Radio173197_PlaylistManager.loadedPlaylist;
            if (null != toExpand) {
                final String playlistId = toExpand.id;
                // Each of the four array ids defaults to 0 when the extra is missing. The ids are
                // passed to getStringArray, which throws Resources.NotFoundException for an id
                // that does not exist, so callers supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces saving off. A null filename keeps the flag, and the
                // later savePlaylist call then reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename)
                        ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else if (null != toExpand) {
                    final Resources resources = getResources();
                    if (null != resources) {
                        // The expander is stored in the field before expand runs, so a CANCEL
                        // meanwhile can call cancel on it.
                        this.expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
                        if (null != this.expander) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = this.expander;
                            // Carry the base playlist's properties over to the expanded one.
                            expander.description = toExpand.description;
                            expander.imageUrl = toExpand.imageUrl;
                            expander.author = toExpand.author;
                            playlist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Checked after expand returns, so a cancel during expansion wins over a built
                // playlist.
                if (null != this.expander && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (null != playlist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(toExpand);
                    if (null != playlist) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the held playlist with the expanded one, so later EXPAND or
                        // SAVE requests use the expanded version.
                        Radio173197_PlaylistManager.loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast, so receivers see EXPANDED
                        // and then SAVED or ERROR.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again when its inputs are valid. This first call ensures
            // the status changes even when they are not.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(Radio173197_PlaylistManager.loadedPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * These queries read the persisted status, so they work from any context without a running
     * service instance. A status never written yields UNKNOWN.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return PlaylistStatus.LOADING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus playlistStatus = getStatus(context);
        return PlaylistStatus.SAVING == playlistStatus
                || PlaylistStatus.EXPANDING == playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously on the calling thread. On return, the new status is
                // visible to getStatus callers in this process.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf round-trips because only setStatus writes this key, and it always stores an enum
        // name().
        if (null != prefs && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (null != this.loader) {
                    this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (null != this.expander) {
                    this.expander.cancel();
                }
                // The CANCEL intent is still passed to super below, which queues it; its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string in this class, but not the EXTRA_
     * keys, which lack the Radio173197 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614544.app620622.Radio173197.PlaylistManager.";
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE will use without going through a LOAD.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Radio173197_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
}
