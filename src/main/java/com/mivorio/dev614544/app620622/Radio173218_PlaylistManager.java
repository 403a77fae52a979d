/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The loaded or expanded playlist is kept in a
 * static field: EXPAND and SAVE read it, so they only succeed after an earlier LOAD or
 * setCurrentPlaylist. Every status change is written to shared preferences, so the static helpers
 * can poll progress without binding to the service. A CANCEL intent is caught in onStartCommand on
 * the main thread. It sets volatile flags and cancels the live loader or expander, and the worker
 * thread checks these after each step.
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
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 */
public class Radio173218_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives service instances. It is replaced on a successful load or expand and
     * read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile. It
     * mirrors the last value storeStatus wrote to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Holds the current operation's helper so the main thread (cancel, destroy) can reach work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

	public Radio173218_PlaylistManager() {
        super("Radio173218_PlaylistManager");
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, because that check needs maxAge >
     * 0. A file of any age is then accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Radio173218_PlaylistManager.class);
        intent.setAction("com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.action.LOAD");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every result path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left untouched, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the last status stored by the playlist manager in its shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // The preferences name is the action prefix without its trailing dot, for example
        // "...Radio173218.PlaylistManager". storeStatus builds the same name, and the two must
        // stay in step.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Radio173218_PlaylistManager.getActionPrefix().substring(0, Radio173218_PlaylistManager.getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // constant name.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev614544.app620622.Radio173218.PlaylistManager.";
    }

    /**
     * Starting point for the manager thread, which can handle the following actions:
     * <p/>
     * <ul><li>
     * action.LOAD:     extras: filename, max age; broadcast: broadcast.PLAYLIST_LOADED or broadcast.PLAYLIST_NOT_LOADED
     * </li><li>
     * action.EXPAND:   extras: files, titles, descs, track types; broadcast: broadcast.PLAYLIST_EXPANDED
     * </li><li>
     * action.SAVE:     extras: filename; broadcast: broadcast.PLAYLIST_SAVED
     * </li><li>
     * action.CANCEL:   handled in {@link #onStartCommand(Intent, int, int)}
     * </li></ul>
     * <p/>
     * Failures are reported with a broadcast.ERROR intent.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((Radio173218_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
                storeStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME");
                // The 24-hour default (86,400,000 ms) applies only when the extra is absent.
                // createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", (24 * 60 * 60 * 1000));    //default to 24 hours
                // A missing or empty filename fails at once. broadcastError leaves out the
                // FILENAME extra when it is null.
                if (filename == null || "".equals(filename)) {
                    storeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Any cancellation source overrides the result, even when a playlist was fully
                // loaded.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    storeStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (null != playlist) {
                    if (playlist != null) {
                        // currentPlaylist is assigned before sendBroadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        AudioService.onPlaylistLoaded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction(Radio173218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio173218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS carries the reason left by loadPlaylist: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader reports failure, because
                    // that path stores nothing.
                    broadcast.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if ((Radio173218_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
                storeStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so an EXPAND with no prior load fails here with
                // ERROR_EXPANDING.
                Playlist foundation = currentPlaylist;
                if (foundation == null) {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = foundation.id;
                // The four extras must name string-array resources. They are read positionally
                // below as files, titles, descriptions and track types.
                int filesResId = intent.getIntExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResId = intent.getIntExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME");  //name of file to save as
                // A null filename passes the empty-string test. If the save flag is set,
                // savePlaylist then rejects it and reports ERROR_SAVING after the expand succeeds.
                boolean save = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist result = null;
                if (cancelled) {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, foundation.id);
                    return;
                } else if (foundation != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Stored in the field before expanding so a CANCEL arriving meanwhile can
                        // call expander.cancel().
                        expander = new Playlist.PlaylistExpander(foundation.id, foundation.title);
                        if (expander != null) {
                            String[][] arrays = {
                                    res.getStringArray(filesResId),
                                    res.getStringArray(titlesResId),
                                    res.getStringArray(descsResId),
                                    res.getStringArray(trackTypesResId)
                            };
                            // The expanded playlist takes its description, author and image URL
                            // from the loaded one. Its id and title are passed to the constructor.
                            expander.description = foundation.description;
                            expander.author = foundation.author;
                            expander.imageUrl = foundation.imageUrl;
                            result = expander.expand(arrays[0], arrays[1], arrays[2], arrays[3]).build();
                        }
                    }
                }
                // Cancellation is checked before the result, so a result built after cancel() is
                // dropped.
                if (expander != null && expander.isCancelled()) {
                    storeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (result != null) {
                    storeStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the pre-expansion playlist, while currentPlaylist and
                    // the broadcast use the expanded result.
                    AudioService.onPlaylistExpanded(foundation);
                    if (result != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Radio173218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = result;
                        broadcast.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID", result.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    if (save) {
                        // Saving runs after the EXPANDED broadcast, so status moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        savePlaylist(result, saveFilename);
                    }
                } else {
                    storeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ((Radio173218_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
                storeStatus(PlaylistStatus.SAVING);
                Playlist foundation = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME");
                // A null current playlist or filename is reported by savePlaylist as ERROR_SAVING.
                savePlaylist(foundation, filename);
            } else if ((Radio173218_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                //cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches
        // work in progress instead of waiting behind it. The intent is still queued by super, and
        // onHandleIntent ignores it.
        if (intent != null && ((Radio173218_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Only a save with no exception returns early with PLAYLIST_SAVED. Every other path, including
     * null or empty input, falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist foundation, String saveFilename) {
        if (foundation != null && saveFilename != null && !"".equals(saveFilename)) {
            storeStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or destroy during the save targets this
            // loader.
            loader = new Playlist.PlaylistLoader(foundation);
            if (loader != null) {
                try {
                    loader.save(this, saveFilename);
                    storeStatus(PlaylistStatus.SAVED);
                    //save succeeded if exception not thrown
                    Intent broadcast = new Intent();
                    broadcast.setAction(Radio173218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", saveFilename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
                } catch (IOException ioe) {
                    // The exception is only printed. The caller learns of the failure through the
                    // ERROR broadcast below.
                    ioe.printStackTrace();
                }
            }
        }
        storeStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(saveFilename, null);
    }

    /**
     * STATUS comes from the field, so callers must call storeStatus before this to send the
     * matching reason.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(Radio173218_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // now is taken before reading the file. For example, with timestamp 1,000, now
                // 90,000,000 and maxAge 86,400,000, age is 89,999,000 > maxAge, giving STALE and
                // null.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null without storing a status, so status
                // stays LOADING.
                if ((loader.isCancelled()) ||
                        (loader.isFailed())) {
                    //nothing loaded
                } else {
                    long age = now - loader.timestamp;
                    // A negative age, meaning a timestamp later than now, is treated as stale as
                    // well. maxAge 0 or below accepts any age.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        //file age invalid or exceeds max age so don't load it
                        storeStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.toPlaylist(this);
                        storeStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before IOException, its superclass, to get
                // the separate NOT_FOUND status.
                storeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) { //not a fnf
                ex.printStackTrace();
                storeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the volatile field used by broadcasts and onDestroy, then the persisted copy read by
     * readStatus.
     */
    private void storeStatus(PlaylistStatus status) {
        this.status = status;
        String prefsName = Radio173218_PlaylistManager.getActionPrefix().substring(0, Radio173218_PlaylistManager.getActionPrefix().length() - 1);
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the next step runs.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Static accessors for the shared playlist. They need no running service instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE operate on without a LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio173218_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last stored value even after the
     * service has stopped. For example, a service destroyed mid-expand leaves EXPANDING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
}
