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
 * An {@link IntentService} subclass for managing playlists. Loads, expands and saves playlists
 * on a background thread, stores its status in shared preferences and reports results
 * through local broadcasts.
 */
public class Radio173209_PlaylistManager extends IntentService {

	// String constants for broadcasts and result intent extra keys
	private static final String SERVICE_NAME = "Radio173209_PlaylistManager";
	/**
	 * This name is both the shared preferences file holding the stored status and the prefix of
	 * every action and broadcast name, so changing it renames all of them and loses the stored
	 * status.
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev614544.app620622.Radio173209.PlaylistManager";
	private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFS + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFS + ".broadcast.ERROR";
	/**
	 * Extras use their own prefix, which differs from the one getPrefix returns.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// String constants for setting onHandleIntent actions
	private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFS + ".action.LOAD";
	private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFS + ".action.EXPAND";
	private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFS + ".action.SAVE";
	private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFS + ".action.CANCEL";

	// String constants for passing data to onHandleIntent via the intent extras fields
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /* ------------------------------ Variables used during playlist loading and saving ------------------------------ */

	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. Nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status. setStatus also writes it to shared preferences for the static
	 * getters.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

    /* ---------------------------- Variables used during playlist expanding ---------------------------- */

	private volatile Playlist.PlaylistExpander playlistExpander;

	/* ---------------------------- Playlist most recently loaded or expanded ------------------------------ */

	private static Playlist loadedPlaylist;
	
	/* ------------------------------ Methods ------------------------------ */

	public Radio173209_PlaylistManager() {
		super(SERVICE_NAME);
	}

	// Create intent for loading a playlist
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173209_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// a maximum age of zero disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Attempts to load a playlist. The status will be one of NOT_FOUND, ERROR_LOADING, STALE or FRESH,
	// or stays unchanged if loading was cancelled or failed. If maxAgeMilliSecs <= 0 staleness checking will not occur.
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return null;

		// Load the playlist from disk
		try {
			// The start time is taken before loading, so age is measured from when the load began.
			long startTimeMilli = System.currentTimeMillis();
			// Load the playlist
			playlistLoader.load(this, fileName);
			// Returns null without changing the status, so it stays as the caller left it, usually
			// LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				// Cancelled or error during load
				return playlist;
			}

			if (maxAgeMilliSecs > 0) {
				// If the playlist is too old setStatus and return
				long ageMilliSecs = startTimeMilli - playlistLoader.timestamp;
				// A negative age means the stored timestamp lies in the future, and it counts as
				// stale. Example: with a max age of 86,400,000 ms, a playlist saved 90,000,000 ms
				// earlier is STALE.
				if (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}	
			}

			// If we loaded the playlist successfully convert it to a playlist and setStatus FRESH
			playlist = playlistLoader.toPlaylist(this);
			// FRESH is stored before AudioService is notified.
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException catch because FileNotFoundException is a
			// subclass of IOException.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	// Reads the last stored status of the playlist manager from shared preferences.
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			String statusString;
			if (preferences.contains("STATUS")) {
				statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	// Returns the prefix used for the playlist manager's keys.
	public static String getPrefix() {
		// Includes the trailing dot, for example "<prefs name>.action.LOAD" starts with this
		// value.
		return PLAYLIST_MANAGER_PREFS + ".";
	}

	// Stores the playlist held by the playlist manager.
	static void setLoadedPlaylist(Playlist playlist) {
		Radio173209_PlaylistManager.loadedPlaylist = playlist;
	}	

	// Save the passed in playlist to disk and broadcast the result.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, stores ERROR_SAVING and broadcasts an error
		// without touching disk.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader running.
		setStatus(PlaylistStatus.SAVING);
		// The loader is replaced so a cancel from onStartCommand targets this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;

		// Save the playlist to disk
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent playlistSaved = new Intent();
			playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
			playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
			playlistSaved.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(playlistSaved);	
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,  null);
		}		
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// value.
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Null arguments are left out of the broadcast rather than sent as null extras.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorBroadcast = new Intent();
		errorBroadcast.setAction(BROADCAST_ERROR);
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// status should be set by calling setStatus before calling broadcastError
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorBroadcast);		
	}

	// Returns the playlist held by the playlist manager.
	static Playlist getLoadedPlaylist() {
		return Radio173209_PlaylistManager.loadedPlaylist;
	}

	// Allows convenient testing if the playlist manager is currently expanding
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reports the last stored state even when no service
		// instance is running.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	// Allows convenient testing if the playlist manager is currently loading or expanding
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}	

	// Allows convenient testing if the playlist manager is currently saving or expanding
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();		
		// Created here, before any onHandleIntent call, because every broadcast path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// Unless a save is in progress, cancel any loading still running.
	// Any expansion still running is cancelled as well.
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on destroy, but loading is.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				// If loading or saving data cancel
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
			}
		}	

		if (!(playlistExpander == null)) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}	

		super.onDestroy();
	}

	// Handles load, save and expansion actions in a service on a background thread.  
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		int trackTypesResId;
		Playlist playlist = null;		
		// A null intent is ignored.
		if (intent == null) return;
		action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default (86,400,000 ms) applies only when the extra is absent.
			// createLoadIntent always passes 0, which disables the check.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename,  null);
				return;
			}
			playlist = Radio173209_PlaylistManager.this.loadPlaylist(filename, maxAgeMilliSecs);	
			// Cancellation is checked only after loadPlaylist returns, including cancellation of
			// any expander that is still set.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename,  null);
				return;
			}
			if (playlist != null) {
				AudioService.onPlaylistLoaded(playlist);
				Intent playlistLoaded = new Intent();
				playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The loaded playlist is replaced only on success. A failed load keeps the
				// previous one.
				Radio173209_PlaylistManager.this.loadedPlaylist = playlist;
				playlistLoaded.putExtra(EXTRA_FILENAME, filename);
				playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
				// broadcastManager notifies registered recipients
				broadcastManager.sendBroadcast(playlistLoaded);	
			} else {
				Intent playlistNotLoaded = new Intent();
				playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// status should already be set
				playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
				// broadcastManager notifies registered recipients
				broadcastManager.sendBroadcast(playlistNotLoaded);	
			}	
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);	
			// Expansion works on the statically held playlist, so a successful load or
			// setLoadedPlaylist must come first.
			Playlist sourcePlaylist = Radio173209_PlaylistManager.loadedPlaylist;
			boolean saveAfterExpanding = false;
			if (sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = sourcePlaylist.id;
			// All four array ids must be supplied. 0 is used when an extra is missing.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only save the playlist if a non-empty filename has been passed in
			if (!"".equals(filename)) {
				if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
			}
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				return;
			} else if (sourcePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
					if (playlistExpander != null) {
						String[] rawFileNames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Expand the playlist
						playlist = playlistExpander.expand(rawFileNames, titles, descriptions, trackTypes).build();	
					}	
				}
			}
			// Cancellation during expand is detected only after expand returns.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {					
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the source playlist, not the expanded one.
				AudioService.onPlaylistExpanded(sourcePlaylist);
				
				if (playlist != null) {
					Intent playlistExpanded = new Intent();
					playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one before the broadcast goes out.
					Radio173209_PlaylistManager.this.loadedPlaylist = playlist;
					playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
					// broadcastManager notifies registered recipients
					broadcastManager.sendBroadcast(playlistExpanded);	
				}
				
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);	
				}	
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(Radio173209_PlaylistManager.loadedPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	// Handles the ACTION_CANCEL intent. onStartCommand runs before the intent is queued
	// for onHandleIntent, so it can cancel operations that are still running.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any loading, saving or expanding
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service runs onDestroy, which also cancels any expansion that is
				// still running.
				stopSelf();
			}
		}
		// The superclass still queues this intent, so CANCEL also reaches onHandleIntent, where it
		// is ignored.
		return super.onStartCommand(intent, flags, startId);
	}
}
