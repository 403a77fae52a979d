/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. Every status change is written both to
 * a volatile field and to private SharedPreferences, so the static helpers can read progress from
 * any context without a service instance. The loaded or expanded playlist lives in a static field,
 * and EXPAND and SAVE work on that field, so they need an earlier successful LOAD or a call to
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, which sets flags
 * that the worker checks after its long steps.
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

public class Radio173215_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173215.PlaylistManager."; 


	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile to make the write visible between them.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value stored under KEY_STATUS; broadcastError and the not-loaded broadcast
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String KEY_STATUS = "STATUS";
    private static final String SHAREDPREFS_NAME = "com.mivorio.dev614544.app620622.Radio173215.PlaylistManager"; 
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static so it outlives a single service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy mark these cancelled from the main thread
     * while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
	
	public Radio173215_PlaylistManager() {
    	super("Radio173215_PlaylistManager");
    }

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
	 * extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio173215_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the load was cancelled.
	 * Only a successful read sets FRESH.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		PlaylistStatus newStatus;
		Playlist playlist = null;
    	storage = new Playlist.PlaylistLoader();
    	if (storage != null) {
    		try {
    			long now, age;
	    		// Taken before load() so the age is measured from the start of the call.
	    		now = System.currentTimeMillis();
	    		storage.load(this, filename);
	    		if (!storage.isCancelled() && !storage.isFailed()) {
	    			age = now - storage.timestamp;
		    		// Example: with maxAgeMillis 3600000 and a file stamped two hours before now,
		    		// age is 7200000, so the result is STALE. A timestamp later than now gives a
		    		// negative age, which also counts as stale.
		    		if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
		    			setStatus(PlaylistStatus.STALE);
		    			return null;
		    		}
		    		playlist = storage.toPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		
					return playlist;
	    		}
	    		// Cancelled or failed loads leave the status unchanged
	    		return playlist;
			} catch (FileNotFoundException e) {
	    		// A missing file is an expected case, so it sets NOT_FOUND without printing a
	    		// stack trace.
	    		newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
    	}
		return playlist;
    }

	/**
	 * An absent key yields UNKNOWN; a stored string that is not a PlaylistStatus constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
        	result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * error stays true unless save() returns normally, so a null or empty filename and an
	 * IOException both end in ERROR_SAVING plus an error broadcast. BROADCAST_SAVED is sent only
	 * after the status has become SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
	    	storage = new Playlist.PlaylistLoader(playlist);
	    	if (storage != null) {
	        	try {
					storage.save(this, filename);
					error = false;
					setStatus(PlaylistStatus.SAVED);

					final Intent savedIntent = new Intent();
	        		savedIntent.setAction(BROADCAST_SAVED);
	        		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        		savedIntent.putExtra(EXTRA_FILENAME, filename);
	        		localBroadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e) { 
					e.printStackTrace();
				}
	    	}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * The field is set first, then commit() writes synchronously, so a getStatus call from another
     * component sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
    	status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	        	editor.putString(KEY_STATUS, newStatus.name());
	        	editor.commit();
	        }
        }
	}

	/**
	 * Carries the current status name, so every caller sets the failure status before calling
	 * this.
	 */
	private void broadcastError(final String filename, final String id) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
	}

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static boolean isExpanding(final ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper, even
     * when no service instance is running.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING ||
    		status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
    	final PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING ||
    		status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A load or save in progress is marked cancelled unless the status is SAVING, so a save
    	// that is under way is left to finish.
    	if (status != PlaylistStatus.SAVING && storage != null) {
    		if (storage.isLoading() || storage.isSaving()) {
    			storage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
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
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked so isLoadingOrExpanding reports the request
				// as soon as it is handled.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the default is 86400000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

	    		if (filename == null || "".equals(filename)) {
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
	    			return;
	    		}

				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Checked after loadPlaylist returns because a CANCEL can arrive while it runs.
				// Any of the three flags turns the result into CANCELLED_LOADING, even when a
				// playlist was read.
				if (cancelled ||
					(storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
	    			setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						// currentPlaylist is replaced before the broadcast is sent, so receivers
						// that call getCurrentPlaylist get the playlist they are told about.
						AudioService.onPlaylistLoaded(playlist);
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING, or still
					// LOADING when the loader reported a failure without throwing.
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;
				String playlistId = null;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist newPlaylist = null;
	    		Resources resources = null;

				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id is 0 when its extra is missing.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;

					// A null filename also passes this test; savePlaylist later rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

		    		if (cancelled) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlist.id);
		    			return;
		    		} else if (playlist != null && (resources = getResources()) != null) {
		    			// The expander takes the current playlist's id, name, folder and shuffle
		    			// mode, and expand() receives the four resource arrays together.
		    			expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    			if (expander != null) {
		        			files = resources.getStringArray(filesId);
		        			titles = resources.getStringArray(titlesId);
		        			descriptions = resources.getStringArray(descriptionsId);
		        			trackTypes = resources.getStringArray(trackTypesId);
		        			expander.path = playlist.folder;
		        			expander.shuffleMode = playlist.shuffleMode;
		        			newPlaylist = expander.expand(files,  titles,  descriptions,  trackTypes).build();
		    			}
		    		}
	
					// Checked after expand() because onStartCommand or onDestroy can cancel the
					// expander while it runs.
					if (expander != null && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, playlistId);
						return;
					}
	
					if (newPlaylist != null) {
		    			setStatus(PlaylistStatus.EXPANDED);
				    	AudioService.onPlaylistExpanded(playlist);

						if (newPlaylist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(loadedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
						// first and the status then moves to SAVING and on to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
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
				// savePlaylist sets SAVING again for valid input; a null playlist or filename goes
				// directly to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
			// effect while the worker is still busy with an earlier intent. The call to super
			// still queues the CANCEL intent, and onHandleIntent then does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

}
