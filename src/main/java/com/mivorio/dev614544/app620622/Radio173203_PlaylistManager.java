/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager broadcasts. onHandleIntent picks the work by
 * action. A load reads a file through Playlist.PlaylistLoader and may reject it as stale. An
 * expand builds a new playlist from four string-array resources with Playlist.PlaylistExpander. A
 * save writes the current playlist back through a loader. The last loaded or expanded playlist
 * sits in a static field, and each status change is committed to shared preferences so other
 * components can query it through the static readers. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader and expander the worker is using.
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

public class Radio173203_PlaylistManager extends IntentService {
	
    /**
     * Action and broadcast names share the prefix from getActionPrefix, so senders and receivers
     * must build them the same way.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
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
	 * Shared-preferences file that holds the persisted status under the key "STATUS", written by
	 * setStatus and read by readStatus.
	 */
	private static final String PREFERENCE_FILENAME = "com.mivorio.dev614544.app620622.Radio173203.PlaylistManager";

	/**
	 * Static, so it outlives a single service instance while the process lives and is shared with
	 * callers of getCurrentPlaylist and setCurrentPlaylist. An expand request needs it to be
	 * non-null.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Mirrors the value last written by setStatus. broadcastError and the NOT_LOADED broadcast
     * read this field, so the status must be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this object
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a cancel request, and nothing in this class clears it for the rest of this
     * instance.
     */
    private volatile boolean cancelled;

    public Radio173203_PlaylistManager() {
        // IntentService uses this string to name its worker thread.
        super("Radio173203_PlaylistManager");
    }

	/**
	 * Returns null on cancel, failure, staleness or I/O error, and tells these apart only through
	 * the status it leaves behind.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		// Works on a local copy, so a reassignment of the field from another thread does not
		// switch loaders mid-load.
		final Playlist.PlaylistLoader loader = this.loader;
		if (loader != null)
		{
			try
			{
				final long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed load returns without changing the status, so it stays
				// LOADING as set by onHandleIntent.
				if (loader.isCancelled())
				{
					return playlist;
				}
				
				if (loader.isFailed())
				{
					return playlist;
				}
				
				// The age is measured from when this load started. For example, a start of 10,000
				// and a file timestamp of 4,000 give an age of 6,000. With maxAgeMillis at 5,000
				// that is STALE and null is returned.
				final long playlistAge = startTime - loader.timestamp;
				
				//   playlist age < 0 can happen if the clock was set back
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException ex)
			{
				// A missing file is kept apart from other I/O errors so a receiver can tell "no
				// playlist yet" from a read failure.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	public static String getActionPrefix() {
        return "com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.";
    }
    
	/**
	 * Reads the status another component last saw committed. The stored string must match a
	 * PlaylistStatus constant name, because valueOf throws IllegalArgumentException otherwise.
	 * With no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			String prefKey = "STATUS";
			if (prefs.contains(prefKey))
			{
				String prefVal = prefs.getString(prefKey, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(prefVal);
			}
		}
		
		return status;
	}
    
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * EXPANDING also counts as loading here, so callers treat an expansion as unfinished playlist
	 * work.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Puts a max age of 0, so loads started from this intent never get STALE. The 24-hour default
	 * in onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173203_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * A null playlist, a null or empty filename, or an IOException all end up at the ERROR_SAVING
	 * status and error broadcast below. Only a successful save returns early with a SAVED
	 * broadcast that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null &&
			filename != null &&
			!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			//   create a playlist loader that will do the actual saving
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null)
			{
				return;
			}
			
			try
			{
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcastManager.sendBroadcast(broadcast);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * commit writes synchronously, so the new status is already stored when the worker moves on
	 * and another component calls readStatus.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				String prefKey = "STATUS";
				edit.putString(prefKey, status.name());
				edit.commit();
			}
		}
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sends the current status field along with whichever of filename and playlistId are non-null,
	 * so receivers should check for missing extras.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		this.broadcastManager.sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left alone so that destroying the service does not mark the write
		// cancelled.
		if (this.status != PlaylistStatus.SAVING)
		{
			Playlist.PlaylistLoader loader = this.loader;
			if (loader != null)
			{
				if (loader.isLoading() || loader.isSaving())
				{
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
			}
		}
		
    	Playlist.PlaylistExpander expander = this.expander;
		if (expander != null)
		{
			// Only a pending or running expander is cancelled, and one that has already finished
			// is left untouched.
			if (expander.isPending() || expander.isRunning())
			{
				this.expander.cancel();
			}
		}
		
    	super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	setStatus(PlaylistStatus.LOADING);
            	
            	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            	// 24*60*60*1000 is 86,400,000 ms, one day, and applies only when the sender put no
            	// max age.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);

            	if (fileName == null || "".equals(fileName))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	
            	Playlist playlist = loadPlaylist(fileName, maxAge);
        	
            	// This is checked after the load returns, so a cancel that arrived mid-load
            	// overrides any result, even a non-null playlist.
            	if (this.cancelled ||
        			(this.loader != null && this.loader.isCancelled()) ||
        			(this.expander != null && this.expander.isCancelled()))
            	{
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(fileName, null);
            		return;
            	}
            	
            	if (playlist != null)
            	{
    				// AudioService is told before the LOADED broadcast is sent, and only when the
    				// load was not cancelled.
    				AudioService.onPlaylistLoaded(playlist);
    				if (playlist != null)
    				{
    					{
        					final Intent broadcast = new Intent();
        					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        					
        					// Assigned before sending, so a receiver that calls getCurrentPlaylist
        					// on the LOADED broadcast sees the new playlist.
        					currentPlaylist = playlist;
        					
        					broadcast.putExtra(EXTRA_FILENAME, fileName);
        					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					this.broadcastManager.sendBroadcast(broadcast);
    					}
    				}
            	}
            	else
	    		{
            		final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The status tells why loading failed. It stays LOADING when the loader itself
					// failed, and is STALE, NOT_FOUND or ERROR_LOADING otherwise.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					this.broadcastManager.sendBroadcast(broadcast);
	    		}
            }
            else
            if (ACTION_EXPAND.equals(action))
            {
            	Playlist playlist = null;
            	setStatus(PlaylistStatus.EXPANDING);

            	final Playlist loadedPlaylist = currentPlaylist;
        		if (loadedPlaylist != null)
        		{
	            	final String playlistId = loadedPlaylist.id;
	            	
	            	// Each of the four resource-id extras must name a string-array resource. An
	            	// absent extra reads as 0, and getStringArray throws
	            	// Resources.NotFoundException for it.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		String [] files = null;
	        		
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		String [] titles = null;
	        		
	        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		String [] descriptions = null;
	        		
	        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String [] trackTypes = null;
	        			        		
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this test when the boolean extra is true, and
	        		// savePlaylist then reports ERROR_SAVING.
	        		final boolean saveToFile = !"".equals(filename) &&
	        									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        		
	        		//   cancelled before expanding started
	            	if (this.cancelled)
	            	{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, loadedPlaylist.id);
	    				return;
	            	}
	            	else
	            	if (loadedPlaylist != null)
	            	{	
	            		final Resources resources = this.getResources();
	            		if (resources != null)
	            		{
		            		// Stored in the field before expanding so a cancel from onStartCommand
		            		// or onDestroy can reach it while expand runs.
		            		this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
		            		if (this.expander != null)
		            		{
		            			files = resources.getStringArray(filesResId);
		            			titles = resources.getStringArray(titlesResId);
		            			descriptions = resources.getStringArray(descriptionsResId);
		            			trackTypes = resources.getStringArray(trackTypesResId);
		            			
		            			final Playlist.PlaylistExpander expander = this.expander;
		            			expander.title = loadedPlaylist.title;
		            			expander.author = loadedPlaylist.author;
		            			expander.description = loadedPlaylist.description;
		            			expander.imageUrl = loadedPlaylist.imageUrl;
		            			
		            			playlist = expander.expand(files, titles, descriptions, trackTypes).build();
		            		}
	            		}
	            	}
	            	
	            	// Cancellation during expansion wins over a result, matching the load path.
	            	if (this.expander != null && this.expander.isCancelled())
		    		{
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
		    		}
	            	else
	            	if (playlist != null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService gets the playlist as it was before expansion, and the
	                    // expanded one replaces currentPlaylist just after.
	                    AudioService.onPlaylistExpanded(loadedPlaylist);
	            		if (playlist != null)
	    				{
	        					Intent broadcast = new Intent();
	        	            	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        	            	
	        	            	currentPlaylist = playlist;
	        	            	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        	            	this.broadcastManager.sendBroadcast(broadcast);
	    				}
	            		
	            		//   save the playlist
	            		if (saveToFile)
	            		{
	            			// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
	            			// first and then SAVED or an error broadcast.
	            			savePlaylist(playlist, filename);
	            		}
	            		
	            		return;
	            	}
	            	else
	            	{
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	}
        		}
        		else
        		{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
        		}
            }
            else
            if (ACTION_SAVE.equals(action))
            {
            	// savePlaylist sets SAVING again itself, so this only marks the status for the
            	// short time spent reading the extra.
            	setStatus(PlaylistStatus.SAVING);
	        	final String filename = intent.getStringExtra(EXTRA_FILENAME);	
	        	savePlaylist(currentPlaylist, filename);
            }
            else
            if (ACTION_CANCEL.equals(action))
            {
            	//   cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
        	final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
				//	   interrupts the loader or expander

            	this.cancelled = true;
				if (this.loader != null)
				{
					this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				
				//	   stop service immediately
            	stopSelf();
            }
		}
        
		// The cancel intent is still queued, and when the worker reaches it onHandleIntent does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
