/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager. A load reads a
 * file through Playlist.PlaylistLoader and checks its age. It then hands the result to
 * AudioService and makes it the static current playlist. An expand builds a new playlist from the
 * current one plus four string-array resources and may then save it, while a save writes the
 * current playlist to a file. Each step's PlaylistStatus is kept in a volatile field and also
 * written to private SharedPreferences, so the static helpers can read it from any ContextWrapper.
 * A cancel intent is caught in onStartCommand on the main thread, before it is queued, and flags
 * the running loader or expander.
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

public class Radio173191_PlaylistManager extends IntentService {
    /**
     * The ACTION_ strings choose the branch in onHandleIntent, except ACTION_CANCEL, which is
     * acted on only in onStartCommand.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.action.SAVE";
    
    /**
     * Request extras read by onHandleIntent; EXTRA_SAVE_AFTER_EXPANDING is ignored when
     * EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set on outgoing broadcasts; EXTRA_STATUS carries the PlaylistStatus name, not the enum
     * itself.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
    
    /**
     * All of these are sent with CATEGORY_DEFAULT through the local broadcast manager, so only
     * receivers registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.broadcast.ERROR";

    /**
     * The preferences file and key that hold the last status name, so the status can be read after
     * this service instance is gone.
     */
    protected static final String SHARED_PREFS_ID = "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager";
    protected static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static so it survives between service instances, since IntentService stops itself once its
     * queue is empty; other code reaches it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile com.mivorio.dev614544.app620622.Playlist.PlaylistLoader fileLoader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent; the load and expand branches check it before or after their
     * work.
     */
    private volatile boolean cancelled = false;
    private volatile com.mivorio.dev614544.app620622.Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    public Radio173191_PlaylistManager() {
        super("Radio173191_PlaylistManager");
    }
    
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
     * extra, onHandleIntent would use one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio173191_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys, which use
	 * a shorter prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614544.app620622.Radio173191.PlaylistManager.";
	};

    @Override
    public void onCreate() {
    	super.onCreate();
    	// onCreate runs before any intent is delivered, so the manager is ready for every
    	// broadcast sent from onHandleIntent.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Cancel a running file operation unless a save is in progress, and stop any running expansion.
    	if ((status != PlaylistStatus.SAVING) 
    			&& (fileLoader != null) 
    			&& (fileLoader.isLoading() || fileLoader.isSaving())) {
			fileLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Returns a playlist only when the file loads, is not cancelled or failed, and is young
     * enough; otherwise it returns null. A cancelled or failed load leaves the status unchanged. A
     * missing file sets NOT_FOUND, and any other IOException sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
    	fileLoader = new Playlist.PlaylistLoader();
    	if (fileLoader != null) {
    		try {
    			// Taken before the load, so time spent reading the file does not count toward the
    			// file's age.
    			long currentTime = System.currentTimeMillis();
    			fileLoader.load(this, filename);
    			if (fileLoader.isCancelled() || fileLoader.isFailed()) {
    				// Cancelled or interrupted
    				return null;
    			}
        		long fileTime = fileLoader.timestamp;
    			long elapsedTime = currentTime - fileTime;
    			// With maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms ago, elapsed
    			// exceeds the limit and the status is STALE. A timestamp in the future gives a
    			// negative elapsed time and is also STALE, unless maxAgeMillis is 0 or less.
    			if ((maxAgeMillis <= 0) || ((elapsedTime >= 0) && (elapsedTime <= maxAgeMillis))) {
    				playlist = fileLoader.toPlaylist(this);
    				setStatus(PlaylistStatus.FRESH);
    			} else {
    				setStatus(PlaylistStatus.STALE);
    			}
    		} catch (FileNotFoundException e) {
        		// FileNotFoundException extends IOException, so it has to be caught first to keep
        		// a missing file apart from other read errors.
        		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from save also falls through to that path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		// SAVING is set before the loader field is replaced, so an onDestroy arriving now
    		// leaves the save's state alone.
    		setStatus(PlaylistStatus.SAVING);
    		fileLoader = new Playlist.PlaylistLoader(playlist);
    		if (fileLoader == null) {
    			return;
    		}
    		try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously on the calling thread, so the new status is in preferences
     * before any broadcast that follows, and getStatus readers see it.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * EXTRA_STATUS comes from the status field, so callers set the failing status before calling
     * this; the filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
		broadcastManager.sendBroadcast(intent);
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio173191_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
    /*package*/ static PlaylistStatus getStatus(ContextWrapper context) {
    	// Reads from preferences rather than an instance field, so it works when no service is
    	// running; UNKNOWN is returned when no status was ever stored.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_ID, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREFS_KEY_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
    }
   
    /**
     * True only for LOADING or EXPANDING; a stored SAVING, for example, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
   
	/**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The load branch sets LOADING and rejects a null or empty filename with
            // ERROR_LOADING. After the load it turns any cancel flag into CANCELLED_LOADING. Then
            // it broadcasts either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default when the extra is absent: 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
                Playlist playlist = null;
            	if ((filename != null) && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAgeMillis);
            	} else {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	// The expander check also covers an expander left from an earlier expand in the
            	// same service instance.
            	if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
            		// We were either interrupted or there was a "soft" cancel
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	if (playlist != null) {
            		AudioService.onPlaylistLoaded(playlist);
        			Intent loaded = new Intent();
        			loaded.setAction(BROADCAST_PLAYLIST_LOADED);
        			loaded.addCategory(Intent.CATEGORY_DEFAULT);
    				// Set before the broadcast is sent, so receivers that call getCurrentPlaylist
    				// get the new playlist.
    				currentPlaylist = playlist;
        			loaded.putExtra(EXTRA_FILENAME, filename);
        			loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        			broadcastManager.sendBroadcast(loaded);
            	} else {
        			Intent notLoaded = new Intent();
        			notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        			notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        			// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or
        			// ERROR_LOADING, so receivers can tell why no playlist came back.
        			notLoaded.putExtra(EXTRA_STATUS, status.name());
        			notLoaded.putExtra(EXTRA_FILENAME, filename);
        			broadcastManager.sendBroadcast(notLoaded);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Works on a snapshot of currentPlaylist. Each resource id defaults to 0 when its
            	// extra is missing.
            	setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                	final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off; a null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expanded = null;
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                	} else if (playlist != null) {
                    	final Resources resources = getResources();
                    	if (resources != null) {
                    		// Kept in a field so a cancel can reach it; title, author, description
                    		// and image URL are copied from the source playlist before expanding.
                    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    	            		if (expander != null) {
    	            			String[] files = resources.getStringArray(filesResId);
    	            			String[] titles = resources.getStringArray(titlesResId);
    	            			String[] descriptions = resources.getStringArray(descriptionsResId);
    	            			String[] trackTypes = resources.getStringArray(trackTypesResId);
    	            			expander.title = playlist.title;
    	            			expander.author = playlist.author;
    	            			expander.description = playlist.description; 
    	            			expander.imageUrl = playlist.imageUrl;
    	            			// The four arrays go to expand in files, titles, descriptions,
    	            			// track types order, and build() produces the new Playlist.
    	            			expanded = expander.expand(files, titles, descriptions, trackTypes).build();
    	            		}
                    	}
                	}
                	// A cancel that arrives during expand lets it finish but throws the result
                	// away, so currentPlaylist stays as it was.
                	if ((expander != null) && expander.isCancelled()) {
                		// We were "softly" cancelled but the expansion was completed
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}
                	if (expanded != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService is given the source playlist, before currentPlaylist is
                		// switched to the expanded one.
                		AudioService.onPlaylistExpanded(playlist);
            			if (expanded != null) {
            				Intent loaded = new Intent();
            				loaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
            				loaded.addCategory(Intent.CATEGORY_DEFAULT);
            				currentPlaylist = expanded;
            				loaded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            				broadcastManager.sendBroadcast(loaded);
            			}
                    	// Saves the expanded playlist directly; the save's SAVED or ERROR_SAVING
                    	// status replaces EXPANDED.
                    	if (saveAfterExpanding) {
                    		savePlaylist(expanded, filename);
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
            	// Saves whatever currentPlaylist holds at this moment; if it is null, savePlaylist
            	// reports ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect at once instead
        // of waiting behind queued work. It is still passed to super, which queues it to reach the
        // empty cancel branch in onHandleIntent. stopSelf then leads to onDestroy, which cancels
        // again.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (fileLoader != null) {
            		fileLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
            	stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}
}
