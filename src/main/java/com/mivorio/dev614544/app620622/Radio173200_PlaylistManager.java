/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step also writes a PlaylistStatus to
 * private SharedPreferences, so other components can poll progress through readStatus and the is…
 * helpers. The static loadedPlaylist is the shared state: a successful LOAD or EXPAND replaces it,
 * and SAVE and EXPAND read it, so both need a playlist loaded first. CANCEL is handled in
 * onStartCommand on the calling thread rather than in the queue. This lets it reach a load or
 * expand that is already running.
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

public class Radio173200_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name is built from this prefix, and getActionPrefix exposes it so
	 * receivers can match them.
	 */
	private static final String BROADCAST_PREFIX = 
			"com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.";
	private static final String EXTRA_PREFIX = 
			"com.mivorio.dev614544.app620622.PlaylistManager.";
	private static final String PREFS_NAME = 
			"com.mivorio.dev614544.app620622.Radio173200.PlaylistManager";
	public static String getActionPrefix() {
		return BROADCAST_PREFIX;
	}

	/**
	 * Static, so the playlist outlives any single service instance and is visible to callers
	 * through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	public Radio173200_PlaylistManager() {
	    super("Radio173200_PlaylistManager");
	}

	private static final String 
		ACTION_EXPAND = BROADCAST_PREFIX + "action.EXPAND",
		ACTION_LOAD = BROADCAST_PREFIX + "action.LOAD",
		ACTION_SAVE = BROADCAST_PREFIX + "action.SAVE",
		ACTION_CANCEL = BROADCAST_PREFIX + "action.CANCEL",

		PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED",
		PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED",
		
		ERROR = BROADCAST_PREFIX + "broadcast.ERROR"
		;
	private static final String
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"
		;
	
	/**
	 * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
	 * them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * A max age of 0 switches off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
				new Intent(ACTION_LOAD, null, context, Radio173200_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, or when the loader reports it was
	 * cancelled or failed. In the last two cases the status is left unchanged, so it stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) 
					return playlist;
				long age = now - playlistLoader.timestamp;
				// With maxAge 86,400,000 and a file timestamp 90,000,000 ms before now, the age
				// exceeds the limit and the file is STALE. A negative age, meaning a timestamp in
				// the future, is also treated as stale.
				if ((maxAge > 0) && ((age < 0) || (age > maxAge))) { // verifies age of playlist file
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistLoader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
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
	 * Holds the last status set by this instance. broadcastError and the not-loaded broadcast copy
	 * it into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the persisted value, so it reflects the last status written by any service instance,
	 * or UNKNOWN if none was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			String prefsStatus = "STATUS";
			if (prefs.contains(prefsStatus))
				status = PlaylistStatus
						.valueOf(prefs.getString(prefsStatus, 
								PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = 
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				String statusPref = "STATUS";
				edit.putString(
						statusPref, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// status.
				edit.commit();
			}
		}
	}

	/**
	 * A null playlist or a missing or empty filename fails at once with ERROR_SAVING. No file is
	 * touched in that case.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// The save replaces playlistLoader, so onDestroy and CANCEL act on this save rather than
		// on an earlier load.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) return;
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The current status name goes into the intent so receivers can tell which step failed. The
	 * filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, so it exists before any onHandleIntent call uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running load is cancelled when the service is destroyed. Work done while the status is
		// SAVING is left alone.
		if (
				(status != PlaylistStatus.SAVING)
				&&
				(playlistLoader != null)
				&&
				(playlistLoader.isLoading() || playlistLoader.isSaving())
				)
			playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		if ((playlistExpander != null)
				&&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Set only by a CANCEL intent and never cleared. Once set, every later LOAD or EXPAND handled
	 * by this instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 ms.
				final long defaultMaxAge = 24*60*60*1000; // one day default max age
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Checked after loading because a CANCEL can arrive while the load runs. An
				// expander cancelled during an earlier request also counts here.
				if (cancelled || 
						(playlistLoader != null && (playlistLoader.isCancelled()) ||
						(playlistExpander != null && (playlistExpander.isCancelled())))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// AudioService is notified first, and loadedPlaylist is set before the
					// broadcast, so receivers calling getLoadedPlaylist see the new playlist.
					AudioService.onPlaylistLoaded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading stopped, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}				
			
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently held. If nothing was loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist loaded = loadedPlaylist;
				if (loaded != null) {
					String loadedId = loaded.id; 

					// The four resource ids default to 0 when the extras are absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. The later savePlaylist call
					// then rejects it with ERROR_SAVING.
					boolean save = (!"".equals(filename)) &&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.id);
						return;
					} else if (loaded != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = 
								new Playlist.PlaylistExpander(loaded.id, loaded.name);
							if (playlistExpander != null) {
								// The four arrays are passed together to expand, which builds the
								// expanded playlist from them.
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(typesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expandedPlaylist = expander.expand(files, titles, descs, types).build();
							}
						}
					}
		
					// A CANCEL can arrive while expand runs, so this is checked before any result
					// is published.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
						return;
					}
					
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the playlist as it was before expansion.
						// loadedPlaylist is replaced with the expanded one just below.
						AudioService.onPlaylistExpanded(loaded);
							
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}							
						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING, with a PLAYLIST_SAVED or ERROR broadcast.
						if (save) { // save after expanding
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedId);
					}
				} else {
					// No playlist has been loaded, so the error carries neither a filename nor a
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Use flag to cancel operations		
			}
		}
		
	}	

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work already in
	 * progress. The CANCEL intent still reaches onHandleIntent afterwards, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();					
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * These helpers read the persisted status, so they can be called without a reference to the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = 
				Radio173200_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				||
				(status == PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = 
				Radio173200_PlaylistManager.readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				||
				(status == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus status = 
				Radio173200_PlaylistManager.readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

    
}
