/*
 * Runs playlist loading, expansion and saving as queued work for a background service, and reports
 * each outcome to the app through local broadcasts. Each request arrives as an intent whose action
 * picks a branch of onHandleIntent, which calls the private load, expand or save helpers and then
 * broadcasts a loaded, not-loaded, expanded, saved or error result. Progress is kept twice: in an
 * in-memory status field that goes into broadcasts, and in shared preferences so that static
 * helpers can read it from any context. The working playlist sits in a static field that callers
 * set and read, and that the load and expand branches replace. A cancel request is handled early
 * on the main thread, where it flags the running loader and expander before the queued work sees
 * it.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Radio173224_PlaylistManager extends IntentService {
    /**
     * Replaced by each load or save call and read by onDestroy and onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Set by expandPlaylist and checked afterwards for cancellation, including by onHandleIntent
     * after a load.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives one service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist; both the load and expand branches replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives every later load or
     * expand in this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Radio173224_PlaylistManager() {
        super("Radio173224_PlaylistManager");
    }

    /**
     * Reads the status that setStatus persisted and returns UNKNOWN when nothing has been stored
     * yet; the stored text must match a PlaylistStatus constant because valueOf rejects any other
     * name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            if (prefs.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return ret;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Example: a stored status of STALE gives false here, since only LOADING and EXPANDING count.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Updates the field first and then persists the name with a synchronous commit, so a static
     * getStatus call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614544.app620622.Radio173224.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Actions use this prefix, while extras use the different prefix below; a sender must build
     * both kinds of key through these getters to match what this service reads.
     */
    public static String getActionPrefix() { return "com.mivorio.dev614544.app620622.Radio173224.PlaylistManager."; }
    private static String getExtraPrefix() { return "com.mivorio.dev614544.app620622.PlaylistManager."; }
    private static String getLoadAction() { return getActionPrefix() + "action.LOAD"; }
    private static String getExpandAction() { return getActionPrefix() + "action.EXPAND"; }
    private static String getSaveAction() { return getActionPrefix() + "action.SAVE"; }
    private static String getCancelAction() { return getActionPrefix() + "action.CANCEL"; }
    private static String getLoadedBroadcast() { return getActionPrefix() + "broadcast.PLAYLIST_LOADED"; }
    private static String getNotLoadedBroadcast() { return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }
    private static String getExpandedBroadcast() { return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; }
    private static String getSavedBroadcast() { return getActionPrefix() + "broadcast.PLAYLIST_SAVED"; }
    private static String getErrorBroadcast() { return getActionPrefix() + "broadcast.ERROR"; }
    private static String getMaxAgeExtra() { return getExtraPrefix() + "extra.MAX_AGE_MILLISECS"; }
    private static String getPlaylistExtra() { return getExtraPrefix() + "extra.PLAYLIST_ID"; }
    private static String getFilenameExtra() { return getExtraPrefix() + "extra.FILENAME"; }
    private static String getFilesResIdExtra() { return getExtraPrefix() + "extra.FILES_RES_ID"; }
    private static String getTitlesResIdExtra() { return getExtraPrefix() + "extra.TITLES_RES_ID"; }
    private static String getDescriptionsResIdExtra() { return getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID"; }
    private static String getTrackTypesResIdExtra() { return getExtraPrefix() + "extra.TRACK_TYPES_RES_ID"; }
    private static String getSaveAfterExpandExtra() { return getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING"; }
    private static String getStatusExtra() { return getExtraPrefix() + "extra.STATUS"; }

    /**
     * A maximum age of zero turns off the staleness check in loadPlaylist, so a file loaded this
     * way is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(getLoadAction(), null, context, Radio173224_PlaylistManager.class);
        loadIntent.putExtra(getFilenameExtra(), filename);
        loadIntent.putExtra(getMaxAgeExtra(), 0L);
        return loadIntent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast that carries the filename; otherwise the playlist is wrapped in a loader that
     * writes it out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is stored before the saved broadcast goes out, so a receiver that
                    // calls getStatus sees the final state.
                    setStatus(PlaylistStatus.SAVED);

                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(getSavedBroadcast());
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(getFilenameExtra(), filename);
                    localBroadcastManager.sendBroadcast(playlistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set here because every result path sends through this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader or expander work still in progress, but let a running save finish
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;

        // An expander that is pending or running is cancelled regardless of status.
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so a save queued behind a
     * load sees the playlist that the load stored in currentPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (getLoadAction().equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(getFilenameExtra());
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies zero.
                final long maxAge = intent.getLongExtra(getMaxAgeExtra(), 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a playlist that loaded fully
                    // is still dropped if a cancel arrived meanwhile.
                    if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loadedPlaylist != null) {
                        handleLoadedPlaylist(filename, loadedPlaylist);
                    } else {
                        // Indicate the playlist was not loaded
                        Intent notLoaded = new Intent();
                        // Sent for STALE, NOT_FOUND, ERROR_LOADING or a cancelled or failed
                        // loader; the status extra tells these apart.
                        notLoaded.setAction(getNotLoadedBroadcast());
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoaded.putExtra(getStatusExtra(), status.name());
                        notLoaded.putExtra(getFilenameExtra(), filename);
                        localBroadcastManager.sendBroadcast(notLoaded);
                    }
                }
            } else if (getExpandAction().equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always works on the static current playlist, so a load or
                // setCurrentPlaylist call must come first.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if(unexpandedPlaylist != null) {
                    final String playlistId = unexpandedPlaylist.id;
                    final int filesResId = intent.getIntExtra(getFilesResIdExtra(), 0);
                    final int titlesResId = intent.getIntExtra(getTitlesResIdExtra(), 0);
                    final int descriptionsResId = intent.getIntExtra(getDescriptionsResIdExtra(), 0);
                    final int trackTypesResId = intent.getIntExtra(getTrackTypesResIdExtra(), 0);
                    final String filename = intent.getStringExtra(getFilenameExtra());
                    // Saving after expansion needs the boolean extra to be true and the filename
                    // not to be empty.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(getSaveAfterExpandExtra(), false);

                    final Playlist expandedPlaylist;
                    // Checked before the resource arrays are read, so a cancel that arrived
                    // earlier skips the expansion work entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        expandedPlaylist = null;
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(unexpandedPlaylist, getResources(), filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // expand ran; that outcome takes priority over a built result.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist before currentPlaylist is replaced
                        // and before the broadcast goes out.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        if(expandedPlaylist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(getExpandedBroadcast());
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            playlistExpanded.putExtra(getPlaylistExtra(), expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(playlistExpanded);
                        }

                        // The save runs on this same worker thread, after the expanded broadcast
                        // has been sent.
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (getSaveAction().equals(action)) {
                // savePlaylist sets this status again, or ERROR_SAVING for a null playlist or a
                // null or empty filename.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(getFilenameExtra());
                savePlaylist(currentPlaylist, filename);
            } else if (getCancelAction().equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread when the intent is delivered, before it is queued, so a cancel
     * reaches the loader and expander while a long load or expansion is still running on the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && getCancelAction().equals(intent.getAction())) {
            // Immediately notify any active listener to discontinue activities
            cancelled = true;
            if(playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
            if(playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The intent is still passed to super below and queued, but its branch in
            // onHandleIntent does nothing.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load succeeds and passes the age check; every other
     * outcome returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist ret = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the measured age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Leave ret = null
                } else {
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAge 3600000 and a timestamp two hours before now give age
                    // 7200000, which is above the limit, so the result is STALE and null; a
                    // negative age, meaning a timestamp after now, is also stale.
                    if(maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error here: status becomes NOT_FOUND and the caller
                // sends a not-loaded broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    private void handleLoadedPlaylist(String filename, Playlist loadedPlaylist) {
        if(loadedPlaylist != null) {
            // AudioService is told first, then currentPlaylist is replaced and the loaded
            // broadcast carries both the filename and the playlist id.
            AudioService.onPlaylistLoaded(loadedPlaylist);
            // Broadcast that the playlist is loaded
            Intent playlistLoaded = new Intent();
            playlistLoaded.setAction(getLoadedBroadcast());
            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = loadedPlaylist;
            playlistLoaded.putExtra(getFilenameExtra(), filename);
            playlistLoaded.putExtra(getPlaylistExtra(), loadedPlaylist.id);
            localBroadcastManager.sendBroadcast(playlistLoaded);
        }
    }

    /**
     * Returns null when either input is null; otherwise the new expander takes over the playlist's
     * id, title, author, image URL and description, and the four string-array resources supply the
     * tracks.
     */
    private Playlist expandPlaylist(Playlist unexpandedPlaylist, Resources resources, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist ret = null;

        if(unexpandedPlaylist != null && resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
            if(playlistExpander != null) {
                final String[] files = resources.getStringArray(filesResId);
                final String[] titles = resources.getStringArray(titlesResId);
                final String[] descriptions = resources.getStringArray(descriptionsResId);
                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                // A local copy keeps the calls below on this expander even if the field is later
                // replaced.
                final Playlist.PlaylistExpander expander = playlistExpander;
                expander.author = unexpandedPlaylist.author;
                expander.imageUrl = unexpandedPlaylist.imageUrl;
                expander.description = unexpandedPlaylist.description;
                ret = expander.expand(files, titles, descriptions, trackTypes)
                        .build();
            }
        }

        return ret;
    }

    /**
     * Sends the current status name, plus the filename and playlist id only when each is not null,
     * so receivers must allow for either extra to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast the current error status
        Intent error = new Intent();
        error.setAction(getErrorBroadcast());
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(getStatusExtra(), status.name());
        if(filename != null) {
            error.putExtra(getFilenameExtra(), filename);
        }
        if(playlistId != null) {
            error.putExtra(getPlaylistExtra(), playlistId);
        }
        localBroadcastManager.sendBroadcast(error);
    }
}
