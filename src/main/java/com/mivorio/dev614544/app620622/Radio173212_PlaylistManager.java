/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus in a volatile field
 * and in a private SharedPreferences file, so other components can read progress through the
 * static query methods without a service instance. Outcomes go out as local broadcasts:
 * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. EXPAND and
 * SAVE work on the static loadedPlaylist, so a successful LOAD (or setLoadedPlaylist) must come
 * first. CANCEL is acted on in onStartCommand on the main thread, which sets flags that the worker
 * checks after loading or expanding.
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

public class Radio173212_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.action.";

    /**
     * Keys for intent and broadcast extras. Senders and receivers must build names from this same
     * prefix to match.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.extra.";

    /**
     * Name of the SharedPreferences file that holds the STATUS key. getPrefix returns it with a
     * trailing dot.
     */
    private static final String PREFERENCES_PREFIX = "com.mivorio.dev614544.app620622.Radio173212.PlaylistManager";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev614544.app620622.Radio173212.PlaylistManager.broadcast.";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in int arithmetic before widening.
     * Used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getLoadedPlaylist and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the persisted status. broadcastError and onDestroy read this copy rather
     * than the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Radio173212_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        // A max age of 0 turns the age check in loadPlaylist off, so intents built here accept a
        // playlist of any age; the one-day default applies only when this extra is absent.
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error. In every case
     * but cancel or failure, the reason is left in status for the caller to broadcast.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        final Playlist.PlaylistLoader loader = playlistLoader;
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // No status is set on this path, so status keeps whatever the caller set before,
                // LOADING in onHandleIntent.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    //cancelled or error
                } else {
                    // Age is measured from when loading began. Example: start 10,000 and timestamp
                    // 4,000 give an age of 6,000, which a max age of 5,000 marks STALE.
                    final long age = start - playlistLoader.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                // Can't happen (if playlist was null then that's checked for above)
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps the error reporting at the end for the failure paths only.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the stored STATUS is current before any broadcast sent
     * after this call.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PREFIX, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // Falls back to UNKNOWN when no STATUS was ever stored. A stored name that is not one
            // of the enum's constants makes valueOf throw IllegalArgumentException.
            storedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    /**
     * Sends the current status name, so callers set the failure status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getPrefix() {
        return PREFERENCES_PREFIX + ".";
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they work from any ContextWrapper while the
     * service runs or after it has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Written on the worker thread and touched by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    public Radio173212_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio173212_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any onHandleIntent call, since every result is reported through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // CANCEL is handled here and not in onHandleIntent, because queued intents run one at
            // a time and a queued CANCEL would only run after the current load or expansion ended.
            if ((ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {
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
        // The intent still goes to the superclass queue, where onHandleIntent treats CANCEL as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted. Only loading or saving loaders are marked
        // cancelled when status is anything else.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isLoading() ||
                        playlistLoader.isSaving()) {
                    playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() ||
                    playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
                // Stored first so that pollers see LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECONDS);
                // An empty or absent filename is rejected before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked after loading, so a cancel that arrives mid-load discards any result and
                // reports CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The broadcast's status tells listeners why, for example STALE, NOT_FOUND or
                // ERROR_LOADING.
                if (playlist == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                    broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    // AudioService gets the playlist before the static field is replaced and
                    // listeners are told.
                    AudioService.onPlaylistLoaded(playlist);
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setLoadedPlaylist(playlist);
                    broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                    broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist left by an earlier LOAD. If there is none, it
                // ends in ERROR_EXPANDING.
                final Playlist partialPlaylist = loadedPlaylist;
                if (partialPlaylist != null) {
                    // Captured up front so error broadcasts name the playlist that was being
                    // expanded.
                    final String partialPlaylistId = partialPlaylist.id;
                    // A missing extra gives id 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResID = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // Only an empty filename blocks the flag. A null filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpand = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;
                    // A cancel that came before expansion began skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylist.id);
                        return;
                    } else {
                        if (partialPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.title);
                                if (playlistExpander != null) {
                                    final String[] albumFiles = resources.getStringArray(filesResID);
                                    final String[] albumTitles = resources.getStringArray(titlesResID);
                                    final String[] albumDescriptions = resources.getStringArray(descriptionsResID);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResID);
                                    // Carries the repeat and shuffle modes over, so the expanded
                                    // playlist keeps the same modes.
                                    playlistExpander.repeatMode = partialPlaylist.repeatMode;
                                    playlistExpander.shuffleMode = partialPlaylist.shuffleMode;
                                    // The four arrays come from the resource ids in the intent,
                                    // and build() turns the expander's result into the new
                                    // playlist.
                                    playlist = playlistExpander.expand(albumFiles, albumTitles, albumDescriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel during expand() discards any result built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the expanded playlist replaces the
                        // static field.
                        AudioService.onPlaylistExpanded(partialPlaylist);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, partialPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the partial playlist means a later SAVE writes the expanded
                        // one.
                        setLoadedPlaylist(playlist);
                        broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // Saving comes after the EXPANDED broadcast, so listeners see expansion finish
                    // before the status moves to SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
                // Saves whatever loadedPlaylist holds. A null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
            } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

}
