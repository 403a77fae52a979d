/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread. It
 * records each step's PlaylistStatus in private SharedPreferences, so other components can poll
 * progress through the static helpers, and it reports each outcome as a local broadcast. A load
 * reads a file through Playlist.PlaylistLoader, rejects it if it is too old, and stores it in the
 * static loadedPlaylist. An expand builds a new playlist from that stored one using string-array
 * resources, and a save writes the stored playlist to a file. Cancel intents are acted on in
 * onStartCommand on the main thread, where they set volatile state that the worker checks.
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

public class Radio173230_PlaylistManager extends IntentService {

	/**
	 * Exposed through getActionPrefix; the four actions and all broadcast names share it.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = 
		BROADCAST_PREFIX + "ERROR";
	
	// extras use a prefix without the "Radio173230" part
	private static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	private static final String APREF_PLAYLIST_MANAGER = "com.mivorio.dev614544.app620622.Radio173230.PlaylistManager";
	
	private static final String APREF_STATUS = "STATUS";
	/**
	 * This is 86,400,000 ms, one day. It applies only when a load intent lacks the max-age extra,
	 * because createLoadIntent always supplies 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	private static final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so the playlist outlives a service instance and getLoadedPlaylist can read it. It
	 * holds the last loaded or expanded playlist, which is the input to expand and save.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only to true; nothing in this class clears it.
	 */
	private volatile boolean cancelled; 
	// local broadcast manager of the support library
	private LocalBroadcastManager broadcastManager;
	/**
	 * broadcastError reads this field to send the current status name.
	 */
	private volatile PlaylistStatus status = DEFAULT_STATUS;
	
	public Radio173230_PlaylistManager() {
		super("Radio173230_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, since that test requires a
	 * positive limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173230_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns UNKNOWN until setStatus has stored a value. valueOf throws for a name that matches
	 * no constant; only setStatus writes this key, using name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus result = DEFAULT_STATUS;
		
		SharedPreferences prefs = context.getSharedPreferences(APREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(APREF_STATUS)) {
			String statusName = prefs.getString(APREF_STATUS, DEFAULT_STATUS.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}
	
	
	/**
	 * Like the two helpers below, this reads the persisted status rather than a service field, so
	 * any Context can call it without a running instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == 
			PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING);
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy; only loads and other loader activity
		// are.
		if (status != PlaylistStatus.SAVING 
				&& loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
			
				// LOADING is stored before the filename is checked, so readers see progress at
				// once.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
								
				// A null or empty filename ends with ERROR_LOADING and an error broadcast carrying
				// the filename only if it was non-null.
				if (filename == null || "".equals(filename)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation from any of the three sources overrides whatever status
					// loadPlaylist set.
					if (cancelled || loader != null && loader.isCancelled() 
							|| expander != null && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else if (playlist == null) {
						
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader reported failure without throwing. The broadcast carries
						// that status name.
						final Intent broadcast = new Intent();
						
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());

						broadcast.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcast);
					}
					else { // playlist != null
						// AudioService is notified before the static playlist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistLoaded(playlist);
						
						if (playlist != null) {
							
							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Stored before the broadcast, so a receiver that calls
							// getLoadedPlaylist gets this playlist.
							setLoadedPlaylist(playlist);

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion starts from the static playlist. If nothing is loaded, it ends in
				// ERROR_EXPANDING with an error broadcast that has no filename or id.
				final Playlist playlist = loadedPlaylist;
				
				
				if (playlist != null) {
					
					final String basePlaylistId = playlist.id;
					
					Playlist newPlaylist = null;
					
					// The four array resource ids come from extras, and a missing extra yields 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. With the flag true,
					// savePlaylist then rejects it and reports ERROR_SAVING after EXPANDED.
					final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel seen before the resource arrays are read stops the expansion early.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {	
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expander is built with only id and name, so the other
								// metadata is copied from the base playlist.
								expander.title = playlist.title;
								expander.imageUrl = playlist.imageUrl;
								expander.description = playlist.description;
								
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel reaching the expander through onStartCommand or onDestroy takes
					// priority over a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
						return;
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Receives the base playlist; the expanded one becomes the loaded playlist
						// only below.
						AudioService.onPlaylistExpanded(playlist);
						
						if (newPlaylist != null) {
							
							final Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Replaced before the broadcast so receivers read the expanded
							// playlist.
							setLoadedPlaylist(newPlaylist);
							
							
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so receivers get
						// PLAYLIST_EXPANDED and then either PLAYLIST_SAVED or an error.
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else { // newPlaylist == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				}
				else { //playlist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently stored. A null playlist or an empty
				// filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
	
				savePlaylist(playlist, filename);
				
				return;
			}
		}
	}
	
	
	/**
	 * Stores the new loader in the field so cancel can reach it. It returns null with the status
	 * unchanged when the loader ends cancelled or failed without throwing. For example, with a
	 * limit of 86,400,000 and a file timestamp 90,000,000 ms before now, the age exceeds the
	 * limit, so the result is STALE and null. A timestamp later than now also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Captured before the load, so time spent loading does not add to the computed
				// age.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long ageMillis = now - loader.timestamp;
					
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					else {
						final Playlist playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						return playlist;
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because it is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return null;		
	}
	
	/**
	 * Replaces the loader field with one wrapping the playlist. Only a successful save returns
	 * early, with SAVED and a broadcast. Invalid arguments and IOException both fall through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
				
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					final Intent broadcast = new Intent();
					
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					
					broadcast.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(broadcast);
					
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
				
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so readStatus in another component sees
	 * the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = this.getSharedPreferences(APREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(APREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is always included; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		final Intent broadcast = new Intent();
		
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);

		return;
	}

	/**
	 * Static, so any component in the process can read the shared playlist without binding to the
	 * service.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio173230_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
}
