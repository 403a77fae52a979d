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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p> Helper methods are provided below, which create {@link android.content.Intent}s 
 * that can be used to start specific actions in this service.
 * <p> Loading, saving and expanding the playlist is handled by this service. 
 * <p> Also responsible for monitoring the status of these processes and broadcasting
 * results and State back to other activities.
 */
public class Radio173208_PlaylistManager extends IntentService {

	// Action constants
	private static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	// Name of the preferences holding the saved status
	private static final String PREFS_NAME = "com.mivorio.dev614544.app620622.Radio173208.PlaylistManager";
	// Extra (parameter) constants
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// Broadcast constants
	private static final String BROADCAST_PREFIX = "com.mivorio.dev614544.app620622.Radio173208.PlaylistManager.broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
	public static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000L;
	/**
	 * Static so the last loaded or expanded playlist outlives this service instance and can be
	 * read through getCurrentPlaylist without a service reference.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	
	static Intent createLoadIntent(Context context, String playlistFilename) {
	    Intent intent = new Intent(ACTION_LOAD, null, context, Radio173208_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, playlistFilename);
	    // A max age of 0 turns off the staleness check in loadPlaylist, so this intent always
	    // loads whatever file exists.
	    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	    return intent;
	}
	
	/**
	 * The current status name is always included so receivers can tell which failure occurred.
	 * Filename and id are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistUUID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistUUID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistUUID);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading, so the read itself does not add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, null is returned and the status stays as
				// the caller set it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// Example: maxAge 86,400,000 and a file written 25 hours ago gives age
					// 90,000,000, so STALE and null is returned. A timestamp in the future
					// (negative age) also counts as stale. A maxAge of 0 or less skips the check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Must precede the IOException catch, since FileNotFoundException is a subclass of
				// it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Look at saved status and return true if the status is PlaylistStatus.EXPANDING. This is of interest
	 * when checking for playlist status without having any reference to the service in which it might be running.
	 * @param context in which to look for the saved status preference.
	 * @return true, if the status indicates it is expanding the playlist. 
	 */
	/*package*/ static boolean isExpanding(ContextWrapper context) {
		boolean status = false;
		PlaylistStatus loadingStatus =  readStatus(context);
		if (PlaylistStatus.EXPANDING == loadingStatus) {
			status = true;
		}
		return status;
	}

	/**
	 * Look at saved status and return true if the status is PlaylistStatus.LOADING or EXPANDING. 
	 * This is of interest when checking for playlist loading status without having any reference to 
	 * the service in which it might be running.
	 * @param context in which to look for the saved status preference.
	 * @return true, if the status indicates it is loading or expanding the playlist.
	 */
	/*package*/ static boolean isLoading(ContextWrapper context) {
		boolean status = false;
		PlaylistStatus loadingStatus =  readStatus(context);
		if (PlaylistStatus.LOADING == loadingStatus || PlaylistStatus.EXPANDING == loadingStatus) {
			status = true;
		}
		return status;
	}

	/**
	 * Look at saved status and return true if the status is PlaylistStatus.SAVING or EXPANDING. 
	 * This is of interest when checking for playlist saving status without having any reference to 
	 * the service in which it might be running.
	 * @param context in which to look for the saved status preference.
	 * @return true, if the status indicates it is saving or expanding the playlist.
	 */
	/*package*/ static boolean isSaving(ContextWrapper context) {
		boolean status = false;
		PlaylistStatus loadingStatus =  readStatus(context);
		if (PlaylistStatus.SAVING == loadingStatus || PlaylistStatus.EXPANDING == loadingStatus) {
			status = true;
		}
		return status;
	}

	/**
	 * Look at saved Status and restore it into an enum. This is of interest when checking for playlist status 
	 * without having any reference to the service in which it might be running. Pass in a context wrapper
	 * for a working context
	 * @param context {@link android.content.ContextWrapper} for a working context
	 * @return PlaylistStatus enum matching the saved PlaylistStatus
	 */
	/*package*/ static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// setStatus only ever stores a status name, so valueOf maps it back. With no saved entry
		// the result is UNKNOWN.
		if (prefs != null && prefs.contains("STATUS")) {
			String saved = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(saved);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*package*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, writes nothing and reports ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// SAVING is set before the write so onDestroy will not cancel this loader partway
			// through.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		            Intent intent = new Intent();
		            intent.setAction(BROADCAST_PLAYLIST_SAVED);
		            intent.addCategory(Intent.CATEGORY_DEFAULT);
		            intent.putExtra(EXTRA_FILENAME, filename);
		            broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Persisted with a blocking commit so that readStatus, called from other components, sees the
	 * new value at once.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
    public Radio173208_PlaylistManager() {
        super("Radio173208_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// All results go through this local broadcaster, so only receivers in this app's process
    	// get them.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left to finish so the file is not cut off mid-write. Loads and
    	// expansions still pending or running are cancelled.
    	if (status != PlaylistStatus.SAVING && loader != null) {
    		if (loader.isLoading() || loader.isSaving()) {
    			loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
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
        if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked so isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// The one-day default applies only when the extra is absent.
        		long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
    			Playlist playlist = null;
        		if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
        		} else {
        			playlist = loadPlaylist(filename, maxAge);
        			// See whether this action has been interrupted by cancel request
        			if (cancelled
        				|| (loader != null && loader.isCancelled())
        				|| (expander != null && expander.isCancelled())) {
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else if (playlist != null) {
        				// Broadcast result
        				if (playlist != null) {
        					AudioService.onPlaylistLoaded(playlist);
        					// Broadcast this result
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// Set before broadcasting so receivers can fetch it through
        					// getCurrentPlaylist.
        					currentPlaylist = playlist;
        					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        					broadcaster.sendBroadcast(broadcastIntent);
        				}
        			} else {
        				// Broadcast this result
        				Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// The status here may be STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
        				// the loader failed or was cancelled without an exception.
        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcaster.sendBroadcast(broadcastIntent);
        			}
        		}
        	} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
        		// Expand the currently loaded playlist into a new playlist
    			Playlist playlist = null;
            	Playlist loadedPlaylist = currentPlaylist;
            	if (loadedPlaylist != null) {
                	String loadedPlaylistUUID = loadedPlaylist.id;
            		// All four array resource ids must be supplied. 0 is not a valid resource id.
            		int arrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		boolean save = false;
            		// A null filename passes this test. savePlaylist then rejects it with
            		// ERROR_SAVING.
            		if (!"".equals(filename)) {
            			save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		}
            		if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, loadedPlaylist.id);
        				return;
            		} else if (loadedPlaylist != null) {
                		Resources resources = getResources();
                		if (resources != null) {
                			expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                			if (expander != null) {
        	        			String files[] = resources.getStringArray(arrayResId);
        	        			String titles[] = resources.getStringArray(titlesArrayResId);
        	        			String descriptions[] = resources.getStringArray(descriptionsArrayResId);
        	        			String trackTypes[] = resources.getStringArray(trackTypesArrayResId);
    			        		// Playback state is copied so the expanded playlist keeps the same shuffle
    			        		// and repeat settings.
    			        		expander.repeatMode = loadedPlaylist.repeatMode;
        	            		expander.shuffleMode = loadedPlaylist.shuffleMode;
        	            		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                			}
                		}
            		}
            		if (expander != null && expander.isCancelled()) {
            			// We have been cancelled
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, loadedPlaylistUUID);
            		} else {
            			if (playlist != null) {
            				setStatus(PlaylistStatus.EXPANDED);
            				AudioService.onPlaylistExpanded(loadedPlaylist);
            				// Broadcast this result
            				if (playlist != null) {
            					Intent broadcastIntent = new Intent();
            					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            					// The expanded playlist replaces the loaded one before the
            					// broadcast, and it is what gets saved below.
            					currentPlaylist = playlist;
            					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            					broadcaster.sendBroadcast(broadcastIntent);
            				}
            				if (save) {
            					savePlaylist(playlist, filename);
            				}
            			} else {
            				setStatus(PlaylistStatus.ERROR_EXPANDING);
            				broadcastError(null, loadedPlaylistUUID);
            			}
            		}
            	} else {
            		// With no loaded playlist, the error carries neither filename nor id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
        	} else if (ACTION_SAVE.equals(action)) {
        		String filename = intent.getStringExtra(EXTRA_FILENAME);
        		setStatus(PlaylistStatus.SAVING);
       			savePlaylist(currentPlaylist, filename);
        	} else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand()
        	}
        }
    }

    /**
	 * Perform cancel request if it is received
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, before it is queued, so a
        // cancel reaches a load or expand already running on the worker thread. The cancelled flag
        // is never reset for this service instance.
        if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
    			}
    			if (expander != null) {
    				expander.cancel();
    			}
    			// Stopping the service ends it, and its queued intents are dropped rather than
    			// handled.
    			stopSelf();
    		}
		}		
		return super.onStartCommand(intent, flags, startId);
	}
}
