/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that other code reads through
 * getCurrentPlaylist. Each request records its progress as a PlaylistStatus, both in a volatile
 * field and in private SharedPreferences, so the static readStatus helpers can answer isLoading,
 * isExpanding and isSaving without a service instance. Results go out as local broadcasts: LOADED,
 * EXPANDED, SAVED, NOT_LOADED or ERROR, the last two carrying the status name. A CANCEL intent is
 * acted on in onStartCommand on the main thread, which flags the running loader or expander; the
 * worker checks those flags once its step returns. Expanding works on the playlist left by an
 * earlier load or by setCurrentPlaylist, and can save the expanded result straight after.
 */
package com.mivorio.dev614544.app620622;

import android.app.AlarmManager;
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
 * an {@link IntentService} subclass for loading and saving {@link Playlist}
 * object.
 */
public class Radio173202_PlaylistManager extends IntentService {

	/**
	 * Read and replaced from both the worker thread and the main thread (onStartCommand,
	 * onDestroy), hence volatile; each load or save replaces it with a new loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when a CANCEL intent arrives and never cleared in this instance; onHandleIntent checks
	 * it after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives a single service instance; it is replaced on a successful
	 * load or expand or by setCurrentPlaylist, and read by ACTION_EXPAND and ACTION_SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private static final String PREFIX = "com.mivorio.dev614544.app620622.Radio173202.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev614544.app620622.Radio173202.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Used when a LOAD intent carries no max-age extra: one day, 86,400,000 ms.
	 */
	public static final long DEFAULT_MAX_AGE = AlarmManager.INTERVAL_DAY;

	/**
	 * Names the worker thread after this service.
	 */
	public Radio173202_PlaylistManager() {
		super("Radio173202_PlaylistManager");
	}	
	
	/**
	 * Create an Intent to load a playlist, regardless of its age.
	 * @param context the context this is being called from
	 * @param fileName the absolute filename of the playlist to load
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173202_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist skip the age check.
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
    
    /**
     * load a {@link Playlist} from the filesystem.
     * @param fileName the absolute filename of the playlist to load
     * @param maxAge the maximum age of a playlist, in milliseconds.  if a
     * persisted playlist is older than this age it will not be loaded.
     * @return the loaded playlist if successful, null otherwise
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
				// now is taken before loading, so the age does not include the time spent reading
				// the file.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// If the loader ends cancelled or failed without throwing, no status is set here
				// and null is returned, so the caller's LOADING status stays in place.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A maxAge of 0 or less accepts any age; otherwise the saved timestamp must
					// not lie in the future and must be no older than maxAge. With the one-day
					// default, a file stamped two days ago gives an age of 172,800,000, which is
					// over 86,400,000, so it is marked STALE and null is returned.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
			        	playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// playlist is too old, so we won't be loading it
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        
        return playlist;
    }
    
    /**
     * Reads the status persisted by setStatus and falls back to UNKNOWN when nothing is stored;
     * the stored string must be a PlaylistStatus constant name for valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }
    
    public static String getActionPrefix() {
    	return PREFIX;
    }
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    
    /**
     * Writes playlist to fileName and reports SAVED with a broadcast. A null playlist, a null or
     * empty fileName, or an IOException from the write leads instead to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	boolean success = false;
    	
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
	    		try {
					loader.save(this, fileName);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	
    	if (success) {
    		setStatus(PlaylistStatus.SAVED);
    		Intent intent = new Intent();
    		intent.setAction(BROADCAST_SAVED);
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
    		intent.putExtra(EXTRA_FILENAME, fileName);
    		broadcastManager.sendBroadcast(intent);
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(fileName, null);
    	}
    }
    
    /**
     * report the status of the PlaylistManager service
     * @param newStatus the new status
     */
	private void setStatus(PlaylistStatus newStatus) {
    	// The field feeds this instance's broadcasts, and the synchronous commit makes the new
    	// value visible right away to readStatus callers elsewhere.
    	status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(PREF_STATUS, newStatus.name());
				sharedPrefsEditor.commit();
			}
		}
    }
	

    
    /**
     * Sends BROADCAST_ERROR with the current status name; the filename and playlist id extras are
     * added only when non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(String fileName, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
    		intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
    	return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING; 
    }
    
    /**
     * EXPANDING counts as saving too, since an expand may be followed by a save.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
    	return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING; 
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here so every broadcast from onHandleIntent and savePlaylist has a manager; the
		// worker only runs intents after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is never flagged cancelled here; otherwise a loader
		// that is still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading() || loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null) {
			// Only an expander that is still pending or running gets cancelled.
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check, so isLoading reports true for the whole request,
				// invalid ones included.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to one day, while createLoadIntent passes 0
				// to accept any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				if (fileName != null && !"".equals(fileName)) {
					Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
					// Cancellation wins over any result: even a playlist that did load is dropped,
					// and CANCELLED_LOADING goes out as an error.
					if (this.cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (loadedPlaylist != null) {
							// AudioService is told before currentPlaylist changes and before the
							// LOADED broadcast goes out.
							AudioService.onPlaylistLoaded(loadedPlaylist);
							if (loadedPlaylist != null) {
					    		Intent successIntent = new Intent();
				    			successIntent.setAction(BROADCAST_LOADED);
				    			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    			currentPlaylist = loadedPlaylist;
				    			successIntent.putExtra(EXTRA_FILENAME, fileName);
				    			successIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				    			broadcastManager.sendBroadcast(successIntent);
							}
						} else {
				    		// Reached when loading returned null without a cancel; the status sent
				    		// is whatever loadPlaylist left, such as NOT_FOUND, STALE or
				    		// ERROR_LOADING.
				    		Intent failedIntent = new Intent();
			    			failedIntent.setAction(BROADCAST_NOT_LOADED);
			    			failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			failedIntent.putExtra(EXTRA_STATUS, status.name());
			    			failedIntent.putExtra(EXTRA_FILENAME, fileName);
			    			broadcastManager.sendBroadcast(failedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
		    	// Expands whichever playlist is current at this moment; the extras are read only
		    	// when one exists.
		    	Playlist playlistToExpand = currentPlaylist;
		    	String playlistId = null;
				Playlist expandedPlaylist = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String fileName = null;
				boolean saveAfterExpand = false;
				
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off even when the flag is set.
					saveAfterExpand = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (playlistToExpand == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
				}
				
				// A cancel that arrived before this point stops the expand before any resources
				// are read.
				if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistToExpand.id);
    				return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
						if (expander != null) {
							// Each of the four id extras must name a string-array resource; a
							// missing extra leaves id 0, and getStringArray throws
							// Resources.NotFoundException for an id that is not one.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Copies the descriptive fields across, so the built playlist keeps
							// them.
							expander.title = playlistToExpand.title;
					        expander.author = playlistToExpand.author;
					        expander.description = playlistToExpand.description;
					        expander.imageUrl = playlistToExpand.imageUrl;
					        
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		    			}
					}				
				}
				
				// A cancel that arrives while expand runs flags the expander from the main thread,
				// and the result is then discarded here.
				if (expander != null && expander.isCancelled()) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
	    				setStatus(PlaylistStatus.EXPANDED);
	    				// AudioService receives the playlist as it was before expansion;
	    				// currentPlaylist is replaced just after.
	    				AudioService.onPlaylistExpanded(playlistToExpand);
						
						if (expandedPlaylist != null) {
				    		Intent successIntent = new Intent();
			    			successIntent.setAction(BROADCAST_EXPANDED);
			    			successIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = expandedPlaylist;
			    			successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			    			broadcastManager.sendBroadcast(successIntent);
				    	}
				    				
						// Saving follows the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, fileName);
						}
	    			} else {
	    				setStatus(PlaylistStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid; with no current
				// playlist or filename it moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
 
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// The flags are set before stopSelf, so the request running on the worker thread
				// can see them.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
