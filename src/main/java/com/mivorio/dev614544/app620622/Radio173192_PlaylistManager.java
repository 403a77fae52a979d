/*
 * Runs playlist jobs on the IntentService worker thread: a load reads a playlist file through
 * PlaylistLoader and checks its age, an expand builds a new playlist from four string-array
 * resources through PlaylistExpander, and a save writes one back through PlaylistLoader. Results
 * are reported as local broadcasts, and loaded or expanded playlists also go to AudioService. The
 * static currentPlaylist links the jobs: load and expand replace it, while expand and save read
 * whatever a load, an expand or setCurrentPlaylist left there. Each status change is also stored
 * in private preferences for the static status checks, and a cancel is acted on in onStartCommand.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614544.app620622.Playlist.PlaylistExpander;
import com.mivorio.dev614544.app620622.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio173192_PlaylistManager extends IntentService
{
    // Intent actions
    private static final String ACTION_LOAD      = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.action.LOAD"      ;
    private static final String ACTION_EXPAND    = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.action.EXPAND"    ;
    private static final String ACTION_SAVE      = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.action.SAVE"      ;
    private static final String ACTION_CANCEL    = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.action.CANCEL"    ;

    // Broadcasts
    private static final String BC_ERROR         = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.ERROR"         ;
    private static final String BC_PLAYLIST_LOADED     = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_LOADED"     ;
    private static final String BC_PLAYLIST_NOT_LOADED = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" ;
    private static final String BC_PLAYLIST_EXPANDED   = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_EXPANDED"   ;
    private static final String BC_PLAYLIST_SAVED      = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager.broadcast.PLAYLIST_SAVED"      ;

    // Broadcast Extra Data Tags
    private static final String EXTRA_FILENAME           = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME"           ;
    private static final String EXTRA_MAX_AGE_MILLISECS  = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS"  ;
    private static final String EXTRA_TITLES_RES_ID       = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID"     ;
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID" ;
    private static final String EXTRA_FILES_RES_ID        = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID"       ;
    private static final String EXTRA_PLAYLIST_ID         = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID"        ;
    private static final String EXTRA_STATUS             = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS"             ;
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the last status; getPrefix returns it with a
     * trailing dot appended.
     */
    private static final String PREFFILE = "com.mivorio.dev614544.app620622.Radio173192.PlaylistManager";
    public static String getPrefix() { return PREFFILE + "."; }
    private static final String PREFKEY_STATUS = "STATUS";

    /**
     * The status field starts as UNKNOWN, but the stored value is written only by setStatus, so a
     * new instance does not change what getStatus reports.
     */
    public Radio173192_PlaylistManager()
    {
        super("Radio173192_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Static so it outlives each service instance, which an IntentService stops once its queue is
     * empty; it is what lets a later expand or save reach the playlist from a load.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it to false, so after a cancel every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    /**
     * Kept in fields so onStartCommand and onDestroy can mark the running loader or expander
     * cancelled from another thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Stores 0 as the age limit, so loads started with this intent accept a file of any age; the
     * one-day default in onHandleIntent applies only to intents that lack the extra.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns null on a stale, missing or unreadable file, or when the loader stops early.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        loader:
        if (loader != null)
        {
            try
            {
                // The time is taken before the file is read, so the time spent reading does not
                // count toward the age.
                long now = System.currentTimeMillis();
                long playlistAge;
                loader.load(this, filename);
                // If the loader reports cancelled or failed here, nothing is built and the status is
                // left as the caller set it.
                if (loader.isCancelled() || loader.isFailed()) break loader;
                playlistAge = now - loader.timestamp;

                // result appears okay, now check its age
                if (maxAgeMilliseconds > 0)
                {
                    // Example: with a limit of 86,400,000 ms and a file timestamp 90,000,000 ms
                    // before now, the age is over the limit, so the status becomes STALE and null
                    // is returned; a negative age, from a timestamp in the future, is also treated
                    // as stale.
                    if (playlistAge < 0 || playlistAge > maxAgeMilliseconds)
                    {
                        setStatus(PlaylistStatus.STALE);
                        break loader;
                    }
                }

                // age is okay, so build a playlist from the loaded data
                playlist = loader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // for a missing file to report NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The new PlaylistLoader goes into the loader field, where a cancel or onDestroy can reach it;
     * a null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * that carries the filename only when it is not null.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new PlaylistLoader(playlist);
        if (loader != null)
        {
            try
            {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls getStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BC_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * These read the stored status rather than the field, so any component with a Context can ask
     * without holding the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)  { PlaylistStatus status = getStatus(contextWrapper); return status == PlaylistStatus.EXPANDING; }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)   { PlaylistStatus status = getStatus(contextWrapper); return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING; }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) { PlaylistStatus status = getStatus(contextWrapper); return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFFILE, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFKEY_STATUS))
        {
            status = PlaylistStatus.valueOf(preferences.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates both the field that broadcastError reads and the stored copy that getStatus reads;
     * commit writes synchronously, so other readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences preferences = this.getSharedPreferences(PREFFILE, MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status field, so callers must set the failing status
     * before calling this; the filename and playlist id extras are added only when they are not
     * null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BC_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because every broadcast is sent from onHandleIntent or its helpers, which
        // run only after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // On shutdown a loader that is still working is marked cancelled unless the status is
        // SAVING, which leaves a save to finish; a pending or running expansion is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isLoading() || loader.isSaving()))
            {
                loader.state = PlaylistLoader.PlaylistFileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker thread is still busy with an earlier request.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    loader.state = PlaylistLoader.PlaylistFileState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                Radio173192_PlaylistManager.this.stopSelf();
            }
        }

        // Every intent, a cancel included, still goes into the IntentService queue; a cancel that
        // reaches onHandleIntent does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 60*60*24*1000 = 86,400,000 ms, one day; an
                // explicit 0 or a negative value turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // A cancel checked here wins over the load result, so AudioService is not given
                // the playlist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                {
                    // pass the new playlist on to the AudioService
                    AudioService.onPlaylistLoaded(playlist);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BC_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced after AudioService has the playlist and
                        // before the broadcast, so receivers can read it through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // The status sent here is the one loadPlaylist left, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, or still LOADING if the loader stopped early without an
                    // exception.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BC_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Without a current playlist the expand fails with ERROR_EXPANDING and an error
                // broadcast that has no filename or playlist id.
                Playlist startingPlaylist = currentPlaylist;
                if (startingPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = startingPlaylist.id;
                Playlist playlist = null;
                // Each resource id defaults to 0 when missing, and 0 is not a valid resource id,
                // so getStringArray would throw Resources.NotFoundException; callers must supply
                // all four ids.
                final int filesResourceId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename= intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename lets the flag through, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding= "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled)
                {
                    // a cancel before the expansion starts ends the request here
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, startingPlaylist.id);
                    return;
                }
                // Build the expanded playlist from the string-array resources named in the intent
                else if (startingPlaylist != null)
                {
                    Resources resources = getResources();

                    if (resources != null)
                    {
                        // The expander is stored in the field before expand runs, so a cancel that
                        // arrives during the expansion can reach it.
                        expander = new PlaylistExpander(startingPlaylist.id, startingPlaylist.name);
                        if (expander != null)
                        {
                            String[] files        = resources.getStringArray(filesResourceId);
                            String[] titles      = resources.getStringArray(titlesResourceId);
                            String[] descriptions= resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes  = resources.getStringArray(trackTypesResourceId);

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // The cancel check comes before the result check, so the expanded playlist is
                // discarded even when build returned one.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(startingPlaylist);

                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BC_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist, so a later save or
                        // expand works on the expanded version.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        // Saving runs after the EXPANDED broadcast, so listeners get EXPANDED
                        // first and then SAVED or an error, and the stored status ends as the
                        // result of the save.
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist the last load, expand or setCurrentPlaylist left; when
                // there is none, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }
}
