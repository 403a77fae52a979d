package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread, but onStartCommand runs on the main
 * thread. Cancel is therefore acted on there, so it reaches a load or expand that is already
 * running instead of waiting in the queue behind it. Status is also kept in shared preferences so
 * the static is* methods can read it without a service instance.
 */
public class Radio173201_PlaylistManager extends IntentService {

	private static final String ACTIONS_PREFIX = "com.mivorio.dev614544.app620622.Radio173201.PlaylistManager.";
	private static final String EXTRAS_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRAS_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev614544.app620622.Radio173201.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Radio173201_PlaylistManager() {
		super("Radio173201_PlaylistManager");
	}

	/**
	 * @return The action prefix that this service responds to.
	 */
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	
	/**
	 * Gets the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines if the PlaylistManager is loading a playlist.
	 * @param context A ContextWrapper used to access persistent status information.
	 * @return True if a playlist is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving; isSaving reports it too.
		switch (status) {
		case EXPANDING:
		case LOADING:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Determines if the PlaylistManager is saving a playlist.
	 * @param context A ContextWrapper used to access persistent status information.
	 * @return True if a playlist is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		switch (status) {
		case EXPANDING:
		case SAVING:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Determines if the PlaylistManager is expanding a playlist.
	 * @param context A ContextWrapper used to access persistent status information.
	 * @return True if a playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the status from the persistent store.
	 * @param context A ContextWrapper used to access persistent status information.
	 * @return The current status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS_PREFERENCE)) {
			String playlistStatus = preferences.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// constant.
			status = PlaylistStatus.valueOf(playlistStatus);
		}
		return status;
	}
	
	/**
	 * Sets the status of the PlaylistManager.
	 * @param value The new value.
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is set first so that broadcastError, called right after on the same thread,
		// reports the new value. commit() writes synchronously, so readStatus sees the change once
		// this returns.
		status = value;
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFERENCE, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message from the PlaylistManager.
	 * @param filename The filename related to the error (optional).
	 * @param playlistId The ID of the playlist related to the error (optional).
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sets the currently loaded playlist.
	 * @param value The new playlist.  If null, no playlist will be loaded.
	 */
	static void setCurrentPlaylist(Playlist value) { Radio173201_PlaylistManager.currentPlaylist = value; }
	
	/**
	 * Creates a new Intent for loading a playlist file.
	 * @param context The Context from which this Intent originates.
	 * @param filename The filename of the playlist to load.
	 * @return An Intent which can be passed to Context.startService to load a playlist.
	 */
	static Intent createLoadIntent(
			Context context, 
			String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173201_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check. Without this extra, onHandleIntent uses a
		// default of 24 h.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, because during a save it holds the playlist being
		// written (see savePlaylist).
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isLoading()) {
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			} else if (loader.isSaving()) {
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending()) {
				expander.cancel();
			} else if (expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Once set, this flag is never cleared, so it stays true for the life of this
				// service instance.
				cancelled = true;
				
				// Cancel any loader and expander.
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist file.
	 * If maxAgeMillis is positive and the loaded file is older than that, 
	 * the status becomes STALE and no playlist is returned.
	 * @param filename The filename of the playlist to load.
	 * @param maxAgeMillis The maximum age in milliseconds of the file.
	 * @return The loaded playlist, or null if the playlist could not be loaded!
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load the playlist.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the read was cancelled or hit an error, the status is left as it was and null
				// is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// A future timestamp (negative age) also counts as stale. With a max age of
					// 86400000 (24 h) and a file written 25 h ago, age = 90000000 > 86400000, so
					// the status is STALE and null is returned. A max age of 0 or less skips the
					// check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException notFound) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Saves a playlist to a file.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING must be set before the loader is replaced, so that onDestroy does not cancel the
		// write.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing extra gives 0, which is not a valid resource ID; getStringArray
					// then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, so saving can still be requested;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (playlist != null && resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// Load the default strings
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								
								// Load the default values and inputs.
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								
								// Expand the items according to the map.
								expandedPlaylist = 
									expander.expand(files, titles, descriptions, trackTypeStrings).build();
							}
						}
					}

					// This is checked before the null-result test, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist as it was before expansion; the expanded
						// one replaces it only after this call.
						AudioService.onPlaylistExpanded(playlist);
						playlist = expandedPlaylist;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist see the expanded playlist. The same ordering applies
						// on load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// Saving replaces the EXPANDED status with SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					// Open the playlist
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel from any source (the flag, the loader or the expander) gives
					// CANCELLED_LOADING, even if a playlist was loaded.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// AudioService is told before the playlist is stored in
							// currentPlaylist, and only when the load was not cancelled.
							AudioService.onPlaylistLoaded(playlist);
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// if the read stopped on its own error or cancel flag.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
}
