/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread. Each
 * step records its state through setStatus, which writes it to shared preferences so other
 * components can read it through the static getStatus, isLoading, isExpanding and isSaving
 * helpers. Each outcome is announced by a local broadcast. The static currentPlaylist carries a
 * loaded playlist into later expand and save requests. A cancel request is caught in
 * onStartCommand on the main thread and sets flags that the worker checks after loading or
 * expanding.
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

public class Radio173211_PlaylistManager extends IntentService {
    /**
     * The ACTION_ strings select the branch in onHandleIntent, the BROADCAST_ strings name the
     * outcome broadcasts, the EXTRA_ strings key intent data, and the PREFS_ pair names the
     * preference file and key holding the status.
     */
    private static final String PACKAGE_NAME = "com.mivorio.dev614544.app620622",
            ACTION_PREFIX = PACKAGE_NAME + ".Radio173211.PlaylistManager.",
            BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.",

            ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
            ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
            ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
            ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",

            BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR",

            EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.",
            EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
            EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
            EXTRA_MAX_PLAYLIST_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
            EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
            EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
            EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",

            PREFS_NAME = PACKAGE_NAME + ".Radio173211.PlaylistManager",
            PREFS_STATUS = "STATUS";
    /**
     * Set in onCreate; every broadcast from this service goes through it, so only receivers in
     * this process get them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy mark it cancelled from the main thread while
     * the worker is using it; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the persisted status; error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Radio173211_PlaylistManager() {
        // The name given to IntentService names its worker thread.
        super("Radio173211_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A maximum age of 0 turns off the staleness check, so a saved playlist of any age is
     * accepted; without this extra, onHandleIntent would use a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio173211_PlaylistManager.ACTION_LOAD, null, context,
                Radio173211_PlaylistManager.class);
        intent.putExtra(Radio173211_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio173211_PlaylistManager.EXTRA_MAX_PLAYLIST_AGE, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(Radio173211_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(Radio173211_PlaylistManager.PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(Radio173211_PlaylistManager.PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as loading, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio173211_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for either
     * being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Radio173211_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Radio173211_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Radio173211_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING for those cases; when the loader
     * ends cancelled or failed it also returns null but leaves the status as the caller set it
     * (LOADING). For example, with maxAgeMS 86400000 and a file timestamp 90000000 ms before now,
     * age is 90000000 > 86400000, so the result is STALE; a negative age (a timestamp in the
     * future) is stale as well.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // Taken before loading, so time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the two catch blocks; every path that completes the try returns
            // earlier.
            setStatus(playlistStatus);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so other components see LOADING before the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Radio173211_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the limit is 86400000 ms, which is 24 hours.
                final long maxAgeMS = intent.getLongExtra(Radio173211_PlaylistManager.EXTRA_MAX_PLAYLIST_AGE, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMS);
                // Checked after the load because a cancel from the main thread can arrive while it
                // runs; a cancelled load reports CANCELLED_LOADING even if a playlist was built.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        AudioService.onPlaylistLoaded(playlist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(Radio173211_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Radio173211_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed.
                    broadcastIntent.putExtra(Radio173211_PlaylistManager.EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(Radio173211_PlaylistManager.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; without one the request ends with ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // A missing extra gives resource id 0, which makes the getStringArray calls
                    // below throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expandedPlaylist = null;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag set and a non-empty filename; a null filename passes this
                    // test, but savePlaylist then reports ERROR_SAVING.
                    final boolean alsoSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] playlistFiles = resources.getStringArray(filesResId),
                                    trackTitles = resources.getStringArray(titlesResId),
                                    trackDescriptions = resources.getStringArray(descriptionsResId),
                                    trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source playlist's title, description and image onto
                                // the expander so the built playlist keeps them.
                                expander.title = playlist.title;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(playlistFiles,
                                        trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before success, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it built a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // goes out.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(Radio173211_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, moving the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (alsoSave) {
                            savePlaylist(expandedPlaylist, filename);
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
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the current playlist is; if none is set, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here ...
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() with no start id stops the service even with intents still queued;
                // onDestroy then marks any running loader or expander cancelled.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and no file
     * write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field so a cancel or onDestroy now targets this save.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(Radio173211_PlaylistManager.EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so any later getStatus call reads the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(Radio173211_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Radio173211_PlaylistManager.PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }
}
