/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a stored playlist with
 * Playlist.PlaylistLoader and rejects it when it is older than the requested maximum age. A loaded
 * playlist goes to AudioService and becomes the static current playlist. An expand builds a larger
 * copy of that current playlist from four string-array resources and can then save it, and a save
 * writes the current playlist to a file. A cancel is handled in onStartCommand on the main thread,
 * so it can mark the active loader or expander cancelled while the worker is still busy. Each
 * status change goes through setStatus, which also stores the status name in shared preferences so
 * the static helpers can read it from another component.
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

public class Radio173220_PlaylistManager extends IntentService
{
    /**
     * Also names the shared preferences file that setStatus writes and getStatus reads.
     */
    private static final String BASE_ACTION = "com.mivorio.dev614544.app620622.Radio173220.PlaylistManager";

    /**
     * Load intents carry EXTRA_FILENAME and, optionally, EXTRA_MAX_AGE_MILLISECS.
     */
    private static final String ACTION_LOAD = BASE_ACTION + ".action.LOAD";

    private static final String ACTION_EXPAND = BASE_ACTION + ".action.EXPAND";
    private static final String ACTION_SAVE = BASE_ACTION + ".action.SAVE";
    /**
     * Acted on in onStartCommand; its branch in onHandleIntent does nothing.
     */
    private static final String ACTION_CANCEL = BASE_ACTION + ".action.CANCEL";

    /**
     * All of these are sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    public static final String BROADCAST_BASE = BASE_ACTION + ".broadcast";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
    /**
     * Carries EXTRA_STATUS with the status name at that point, for example STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

    /**
     * This prefix lacks the Radio173220 segment of BASE_ACTION, so extra keys must be taken from
     * these constants and not built from BASE_ACTION.
     */
    private static final String EXTRA_BASE = "com.mivorio.dev614544.app620622.PlaylistManager";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
    /**
     * When the extra is absent, onHandleIntent uses one day (86,400,000 ms); zero or less disables
     * the age check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";

    /**
     * Each of the four ids must name a string-array resource; each defaults to 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors;
     * only a successful load or expand, or setCurrentPlaylist, replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent writes them on the worker thread; each load or save replaces
     * playlistStore.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel request and not reset within this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    
    public Radio173220_PlaylistManager() 
    {
        super("Radio173220_PlaylistManager");
        
        // Only the in-memory value starts as UNKNOWN; preferences are untouched until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Created here, before any onHandleIntent call, because every branch broadcasts through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy()
    {
        // A loader that is loading or saving is marked cancelled unless the status is SAVING; a
        // pending or running expander is cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && (playlistStore.isLoading() || playlistStore.isSaving()))
            playlistStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, with no extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms;
                // createLoadIntent passes 0, which accepts a playlist of any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename gives ERROR_LOADING, and the error broadcast then has
                // no EXTRA_FILENAME extra when the filename was null.
                if ((filename == null) || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Returns null on every outcome other than FRESH, having set STALE, NOT_FOUND or
                // ERROR_LOADING where it applies.
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // A cancel that arrived during the load, or a store or expander reporting cancelled,
                // overrides the result, and the loaded playlist is dropped.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                    ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                if (playlist != null)
                {
                    // AudioService is notified before currentPlaylist is replaced and before the
                    // broadcast goes out.
                    AudioService.onPlaylistLoaded(playlist);
                    if (playlist != null)
                    {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Replaced only on a successful load, so a failed load leaves the previous
                        // current playlist in place.
                        currentPlaylist = playlist;
                        
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(outIntent);
                    }
                }
                else
                {
                    Intent outIntent = new Intent();
                    outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    outIntent.putExtra(EXTRA_STATUS, status.name());
                    outIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(outIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the rest of this expansion uses one playlist
                // even if another caller replaces it.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept apart so the cancel and error broadcasts below can still name the playlist.
                final String playlistIdToExpand = playlistToExpand.id;
                    
                Playlist expandedPlaylist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                
                // A null filename passes this test, so the save flag is still read and
                // savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filenameToSave))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                // Catches a cancel that arrived before this expansion started, before any expander
                // exists.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null)
                {
                    final Resources res = getResources();
                    if (res != null)
                    {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.name);
                        if (playlistExpander != null)
                        {
                            // The four arrays are passed to expand in the order files, titles,
                            // descriptions, track types.
                            final String[] newFiles = res.getStringArray(filesResId);
                            final String[] newTitles = res.getStringArray(titlesResId);
                            final String[] newDescriptions = res.getStringArray(descriptionsResId);
                            final String[] newTrackTypes = res.getStringArray(trackTypesResId);
        
                            // carry the playlist's metadata over to the expanded copy
                            playlistExpander.author = playlistToExpand.author;
                            playlistExpander.description = playlistToExpand.description;
                            playlistExpander.imageUrl = playlistToExpand.imageUrl;
                            expandedPlaylist = playlistExpander.expand(newFiles, 
                                    newTitles, newDescriptions, newTrackTypes).build();
                        }
                    }
                }
                
                // Checked again because a cancel can arrive on the main thread while expand runs
                // here.
                if ((playlistExpander != null) && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                    return;
                }
                
                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified before currentPlaylist is switched to the expanded
                    // copy.
                    AudioService.onPlaylistExpanded(playlistToExpand);

                    if (expandedPlaylist != null)
                    {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = expandedPlaylist;
                        
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(outIntent);
                    }
                    
                    // The save runs after the EXPANDED broadcast, so listeners see the expansion
                    // before a SAVED or ERROR broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filenameToSave);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename leads to
                // ERROR_SAVING inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread, so the flags and cancel calls reach a load or expand still
        // running on the worker thread.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();                
            
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // active.
            stopSelf();
        }
        
        // The superclass queues the intent, so a cancel intent also reaches onHandleIntent, where
        // its branch is empty.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Shared by the save action and by expand-then-save; it broadcasts SAVED on success and ERROR
     * with the filename on failure.
     */
    private void savePlaylist(Playlist savePlaylist, String filename)
    {
        if ((savePlaylist == null) || (filename == null) || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Stored in the field so that a cancel or onDestroy can reach the loader during the save.
        playlistStore = new Playlist.PlaylistLoader(savePlaylist);
        if (playlistStore == null)
            return;
            
        try
        {
            // An IOException from the write skips the SAVED broadcast and goes to the ERROR_SAVING
            // branch.
            playlistStore.save(this, filename);            
            setStatus(PlaylistStatus.SAVED);
            
            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            outIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(outIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * If the loader reports cancelled or failed, this returns null and leaves the status at
     * LOADING; the caller's cancel check then decides which broadcast follows.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist ret = null;
        
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null)
            return ret;
            
        try 
        {
            // Taken before the read, so the age is measured from when the load began.
            final long nowMillis = System.currentTimeMillis();
            playlistStore.load(this, filename);            
            if (playlistStore.isCancelled() || playlistStore.isFailed())
                return ret;
            
            // a max age of zero or less accepts a saved playlist of any age
            final long ageMillis = nowMillis - playlistStore.timestamp;
            // For example, with a limit of 86,400,000 and a timestamp 90,000,000 ms before now,
            // the age exceeds the limit and the status is STALE; a timestamp later than now also
            // counts as stale.
            if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
            {
                setStatus(PlaylistStatus.STALE);
                return ret;
            }
            
            ret = playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
        } 
        catch (FileNotFoundException fe) 
        {
            // FileNotFoundException is a subclass of IOException and is caught first, so a missing
            // file reports NOT_FOUND, not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            ret = null;
        } 
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            ret = null;
        }       
        
        return ret;    
    }
    
    /**
     * Each caller sets the status first, so EXTRA_STATUS tells the receiver which step failed or
     * was cancelled; null arguments leave their extras out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Uses commit, which writes synchronously, so the new value is already stored when setStatus
     * returns.
     */
    private void setStatus(PlaylistStatus newValue)
    {
        status = newValue;

        SharedPreferences prefs = getSharedPreferences(
                BASE_ACTION, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Lets other classes in the package choose the playlist that later expand and save requests
     * use.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    public static String getActionPrefix()
    {
        return BASE_ACTION + ".";
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Reads the stored value, so it reflects the last status written by any instance; it returns
     * UNKNOWN if none was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                    Radio173220_PlaylistManager.BASE_ACTION, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return ret;
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Passes a maximum age of 0, so a load started this way ignores the saved playlist's age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null,
                context,
                Radio173220_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}
