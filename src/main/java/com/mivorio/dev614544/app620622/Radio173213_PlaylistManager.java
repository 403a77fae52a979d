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
 * Manages background playlist loading, saving and expanding tasks.
 * Sends status messages using local broadcasts and stores the latest status in shared preferences
 */
public class Radio173213_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by this service's actions and its broadcasts, and exposed as ACTION_PREFIX.
	 * Extras use EXTRA_PREFIX instead, which lacks the "Radio173213." segment, so the two prefixes
	 * are not interchangeable.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev614544.app620622.Radio173213.PlaylistManager.";

    // Actions supported for this service
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Actions broadcast by this service
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";


    // Allowed actions and extras
    public static final String ACTION_PREFIX = Radio173213_PlaylistManager.ACTION_BASE;
    public static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.";
    private static final String C_EXTRA_BASE = EXTRA_PREFIX + "extra.";

    // the following are added to the intent by the calling activity
    private static final String C_EXTRA_FILENAME = C_EXTRA_BASE + "FILENAME";
    private static final String C_EXTRA_SAVE_AFTER_EXPANDING = C_EXTRA_BASE + "SAVE_AFTER_EXPANDING";
    private static final String C_EXTRA_MAX_AGE_MILLISECS = C_EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String C_EXTRA_FILES_RES_ID = C_EXTRA_BASE + "FILES_RES_ID";
    private static final String C_EXTRA_TITLES_RES_ID = C_EXTRA_BASE + "TITLES_RES_ID";
    private static final String C_EXTRA_DESCRIPTIONS_RES_ID = C_EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String C_EXTRA_TRACK_TYPES_RES_ID = C_EXTRA_BASE + "TRACK_TYPES_RES_ID";

    // the following are added to broadcast intents by this service
    /*package*/ static final String C_EXTRA_STATUS = C_EXTRA_BASE + "STATUS";
    /*package*/ static final String C_EXTRA_PLAYLIST_ID = C_EXTRA_BASE + "PLAYLIST_ID";

    // for storing the most recent status in shared preferences
    private static final String C_STATUS = "com.mivorio.dev614544.app620622.Radio173213.PlaylistManager";
    /**
     * C_STATUS names the shared preferences file and C_STATUS_VALUE the key. The stored value is a
     * PlaylistStatus name, so renaming a constant makes a previously stored name fail in valueOf.
     */
    private static final String C_STATUS_VALUE = "STATUS";

    // handle for sending local broadcasts to requesting activities
    private LocalBroadcastManager broadcaster;

    // handle to inform the expander if the service is being destroyed
    private volatile Playlist.PlaylistExpander expander;

    // handle to inform the playlist loader and saver if the service is being destroyed
    private volatile Playlist.PlaylistLoader loader;

    // status of the service
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // set when a cancel request is received
    private volatile boolean cancelled;

    // the currently loaded or expanded playlist (static because only one can exist in memory at a time)
    private static Playlist currentPlaylist;

    /**
     * Constructor does nothing except specify the name for the worker thread
     */
    public Radio173213_PlaylistManager() {
        // onHandleIntent runs on this single worker thread, one intent at a time, so a new request
        // waits until the current one finishes.
        super("Radio173213_PlaylistManager");
    }

    /**
     * Creates an intent suitable for loading a playlist with this service
     *
     * @param context  context to pass to the intent
     * @param filename filename of playlist to load
     * @return the created intent
     */
    /*package*/
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio173213_PlaylistManager.ACTION_LOAD, null, context, Radio173213_PlaylistManager.class);
        intent.putExtra(Radio173213_PlaylistManager.C_EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check. Without this extra, onHandleIntent would
        // apply its one-day default.
        intent.putExtra(Radio173213_PlaylistManager.C_EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return Radio173213_PlaylistManager.ACTION_PREFIX;
    }

    /*package*/
    static void setCurrentPlaylist(Playlist playlist) {
        // This is static, so the playlist outlives service instances and is shared with callers.
        // Expand and save act on whatever is stored here.
        Radio173213_PlaylistManager.currentPlaylist = playlist;
    }

    /*package*/
    static Playlist getCurrentPlaylist() {
        return Radio173213_PlaylistManager.currentPlaylist;
    }

    /*package*/
    static boolean isExpanding(ContextWrapper context) {
        // The status comes from shared preferences, so it is the last value written by any
        // instance of this service and survives the service being destroyed.
        return Radio173213_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*package*/
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio173213_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /*package*/
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio173213_PlaylistManager.readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /*package*/
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when the key has never been written.
        SharedPreferences prefs = context.getSharedPreferences(Radio173213_PlaylistManager.C_STATUS, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(Radio173213_PlaylistManager.C_STATUS_VALUE))
            result = PlaylistStatus.valueOf(prefs.getString(Radio173213_PlaylistManager.C_STATUS_VALUE, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    // private methods

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Radio173213_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status most recently written by this instance, such as ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(Radio173213_PlaylistManager.C_EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(Radio173213_PlaylistManager.C_EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(Radio173213_PlaylistManager.C_EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Load the specified playlist
     *
     * @param filename    filename (and relative path) of the playlist to load
     * @param maxAgeMilli if positive, the number of milliseconds old the playlist is permitted to be (else failure)
     * @return the loaded playlist or null if unsuccessful
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilli) {
        Playlist result = null;

        // load the playlist
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus failureStatus = null;
            try {
                // The time is taken before loading, so the load's own duration does not add to the
                // age. For example, with maxAgeMilli 86,400,000, a file modified 90,000,000 ms
                // before now is STALE. A modified time after now gives a negative age and is also
                // STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // if the load finished, check the playlist's age, then build the *Playlist* object
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A maxAgeMilli of zero or less skips the age check.
                    if ((maxAgeMilli > 0) && ((age < 0) || (age > maxAgeMilli))) {
                        failureStatus = PlaylistStatus.STALE;
                        writeStatus(failureStatus);
                        // The status is already written, so the write at the end of this method is
                        // skipped.
                        return null;
                    } else {
                        // FRESH is written only after build succeeds.
                        result = loader.toPlaylist(this);
                        this.writeStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fe) {
                // A missing file is reported as NOT_FOUND, separately from other read errors.
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            }
            // failureStatus is set only for NOT_FOUND or ERROR_LOADING by this point.
            if (failureStatus != null)
                this.writeStatus(failureStatus);
        }
        return result;
    }

    /**
     * Save the specified playlist
     *
     * @param playlist playlist to save
     * @param filename filename (and relative path) of the playlist to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING with an error broadcast.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            this.writeStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by this saving loader, so cancel and onDestroy act on
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                this.writeStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(C_EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
                // Success returns here; only failures reach the error reporting below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or for an IOException from save.
        this.writeStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field is set before persisting, so broadcasts from this instance report the new status.
     */
    private void writeStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(Radio173213_PlaylistManager.C_STATUS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(Radio173213_PlaylistManager.C_STATUS_VALUE, this.status.name());
                // commit writes synchronously, so readStatus in other components sees the value
                // once this returns.
                edit.commit();
            }
        }
    }

    // life-cycle callbacks

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcaster must exist before onHandleIntent sends anything; onCreate runs before
        // the first intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running load or save is cancelled through its state field, except while the status is
     * SAVING. The expander is cancelled if it is pending or running.
     */
    @Override
    public void onDestroy() {
        // cancel the file load if any
        if (this.status != PlaylistStatus.SAVING && (this.loader != null) && (this.loader.isLoading() || this.loader.isSaving()))
            this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;

        // if applicable, cancel the expansion task
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * What to do when the service is started
     *
     * @param intent intent passed to the service that contains the requested action and extra fields
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();

            // load the requested playlist, tell caller the outcome of the load
            if (ACTION_LOAD.equals(action)) {

                // indicate loading has started
                this.writeStatus(PlaylistStatus.LOADING);

                // load the playlist
                String filename = intent.getStringExtra(C_EXTRA_FILENAME);
                // Without the extra, the allowed age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which
                // is one day.
                long maxAgeMilli = intent.getLongExtra(C_EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMilli);
                    // Cancellation is checked first, so a cancel reported by the flag, the loader
                    // or the expander wins even over a loaded playlist.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else if (playlist != null) {
                        // inform calling activities that a playlist was successfully loaded
                        if (playlist != null) {
                            AudioService.onPlaylistLoaded(playlist);
                            final Intent respondIntent = new Intent();
                            respondIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before broadcasting, so receivers can read it
                            // through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            respondIntent.putExtra(C_EXTRA_FILENAME, filename);
                            respondIntent.putExtra(C_EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(respondIntent);
                        }
                    } else {
                        // inform calling activities that the requested playlist was not loaded
                        final Intent respondIntent = new Intent();
                        respondIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is the status field, holding what loadPlaylist wrote, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        respondIntent.putExtra(C_EXTRA_STATUS, status.name());
                        respondIntent.putExtra(C_EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(respondIntent);
                    }
                } else {
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            }

            else if (ACTION_SAVE.equals(action)) {

                // indicate saving has started
                this.writeStatus(PlaylistStatus.SAVING);

                // save the current playlist
                Playlist playlist = Radio173213_PlaylistManager.currentPlaylist;
                // Saves the static current playlist; the intent supplies only the filename.
                String filename = intent.getStringExtra(C_EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            }

            // expand the specified (unexpanded) playlist
            else if (ACTION_EXPAND.equals(action)) {

                // indicate expansion has started
                this.writeStatus(PlaylistStatus.EXPANDING);

                // expand the playlist
                Playlist unexpanded = Radio173213_PlaylistManager.currentPlaylist;
                if (unexpanded != null) {
                    String playlistId = unexpanded.id;
                    // Resource ids default to 0. getStringArray throws Resources.NotFoundException
                    // for an id that does not exist, so callers must supply all four.
                    int filesResId = intent.getIntExtra(C_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(C_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(C_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(C_EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(C_EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(C_EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    // A cancel received before this point skips expansion entirely.
                    if (this.cancelled) {
                        this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, unexpanded.id);
                        return;
                    }
                    else if (unexpanded != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);
                            if (expander != null) {
                                // get the specified resources
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the unexpanded one's folder.
                                expander.path = unexpanded.folder;

                                // expand the playlist
                                result = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING and returns without broadcasting success or saving.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    // if playlist was successfully expanded, notify interested activity
                    if (result != null) {
                        // With autoSave, the status then moves on to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        this.writeStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(unexpanded);

                        // inform calling activities that the playlist was expanded
                        if (result != null) {
                            final Intent respondIntent = new Intent();
                            respondIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers and the autosave both use it.
                            currentPlaylist = result;
                            respondIntent.putExtra(C_EXTRA_PLAYLIST_ID, result.id);
                            broadcaster.sendBroadcast(respondIntent);
                        }

                        // if autosave was requested, attempt to do so
                        if (autoSave)
                            this.savePlaylist(result, filename);
                    }

                    // else notify caller that the playlist was not expanded
                    else {
                        this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor a playlist id.
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }

            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * What to do when an intent is received, called by the system framework
     *
     * @param intent  intent received
     * @param flags   flags specified with the intent
     * @param startId unique request ID for the start request
     * @return service start id
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // if the ACTION_CANCEL intent is received, cancel running tasks and stop the service
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // This runs on the main thread as soon as the cancel arrives. If it were handled in
            // onHandleIntent, it would wait behind the running task on the worker thread.
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // Stopping the service runs onDestroy, which repeats the loader and expander
            // cancellation.
            this.stopSelf();
        }

        // pass every intent to the parent for processing
        return super.onStartCommand(intent, flags, startId);
    }

}
