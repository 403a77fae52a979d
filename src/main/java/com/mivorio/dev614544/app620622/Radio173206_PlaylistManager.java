/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file and keeps it
 * only if it is within an age limit, EXPAND builds a fuller playlist from four string-array
 * resources applied to the currently loaded one, and SAVE writes the loaded playlist to a file.
 * Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an error carrying a
 * status name. The loaded playlist sits in a static field that EXPAND, SAVE and getLoadedPlaylist
 * read, so LOAD or setLoadedPlaylist has to come first. Each status is also written to private
 * SharedPreferences so static helpers can report progress, and CANCEL is handled on the main
 * thread by flagging volatile fields that the worker checks.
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

public class Radio173206_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173206.";
	public static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.";

	public static final String ACTION_LOAD = ACTION_PREFIX
			+ "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX
			+ "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX
			+ "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX
			+ "PlaylistManager.action.CANCEL";

	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Name of the private SharedPreferences file that setStatus writes and readStatus reads.
	 */
	public static final String SETTINGS_NAME = ACTION_PREFIX
			+ "PlaylistManager";
	public static final String STATUS_KEY = "STATUS";

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a LOAD intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced by each load and save; onStartCommand and onDestroy mark the current one CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value passed to setStatus; every broadcast takes its EXTRA_STATUS
	 * from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	public Radio173206_PlaylistManager() {
		super("Radio173206_PlaylistManager");
	}

	/**
	 * The max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio173206_PlaylistManager.class);
		intent.putExtra(Radio173206_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Radio173206_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeded and the file is young enough. Otherwise it
	 * returns null and records STALE, NOT_FOUND or ERROR_LOADING, or leaves the status as it was
	 * when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

		storage = new Playlist.PlaylistLoader();
		Playlist pl = null;

		try {
			if (storage != null) {
				// The time is taken before loading, so age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					long age = (now - storage.timestamp);
					// A max age of zero or less turns the check off, and a negative age counts as
					// stale. With the one-day default, a file 10 hours old has age 36,000,000 ms
					// and is FRESH, while a file 30 hours old is STALE and null is returned.
					if ((maxAgeMilliSecs <= 0)
							|| ((age >= 0) && (age <= maxAgeMilliSecs))) {
						pl = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Caught ahead of IOException, its superclass, so a missing file is reported as
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return pl;

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left running; otherwise an active load or save
		// is marked CANCELLED before the service goes away.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isLoading() || storage.isSaving())) {
			storage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (expander != null
				&& (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first so that isLoadingOrExpanding reports it while the file
				// is being read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name fails at once with ERROR_LOADING; the error broadcast
				// includes the name only when it is not null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist pl = loadPlaylist(filename, maxAgeMillisecs);
				// This runs after loading returns, so a cancel that arrived during the load
				// discards even a playlist that was read successfully.
				if (cancelled
						|| ((storage != null) && storage.isCancelled())
						|| ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (pl != null) {
					if (pl != null) {
						// AudioService is told first, and the static field is set before the
						// broadcast so receivers calling getLoadedPlaylist see the new playlist.
						AudioService.onPlaylistLoaded(pl);
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(Radio173206_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = pl;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								pl.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// Reached for stale, missing, unreadable or failed files; EXTRA_STATUS tells
					// receivers which case applied.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent
							.setAction(Radio173206_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(
							Radio173206_PlaylistManager.EXTRA_FILENAME,
							filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
			
				Playlist pl = null;
				// EXPAND works on whatever LOAD or setLoadedPlaylist left in the static field; if
				// there is none, it ends in ERROR_EXPANDING and sends no ids.
				Playlist unexpandedPlaylist = loadedPlaylist;
				
				if (unexpandedPlaylist != null) {
					String oldPlaylistId = unexpandedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving follows only when the flag is set and the file name is not the empty
					// string.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								unexpandedPlaylist.id);
						return;
					} else {
						Resources res = (unexpandedPlaylist == null ? null
								: getResources());
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id,
									unexpandedPlaylist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descs = res
										.getStringArray(descResId);
								String[] types = res
										.getStringArray(typesResId);

								// Reading the volatile field once keeps the mode settings and the
								// expand call on the same expander instance.
								Playlist.PlaylistExpander currentExpander = expander;
								// The expanded playlist inherits the repeat and shuffle modes of
								// the playlist it replaces.
								currentExpander.repeatMode = unexpandedPlaylist.repeatMode;
								currentExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
								
								pl = currentExpander.expand(files, titles, descs, types).build();
							}
						}
					}

					// A cancel that arrived during expansion discards the result and reports the
					// id of the playlist that was being expanded.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								oldPlaylistId);
						return;
					}

					if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (pl != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(Radio173206_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before the broadcast, so receivers and any later EXPAND, SAVE or
							// getLoadedPlaylist call get the expanded playlist.
							loadedPlaylist = pl;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									pl.id);
							broadcaster.sendBroadcast(expandedIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,
								oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes the static loaded playlist; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Called both by SAVE and by EXPAND with save-after-expanding. A null playlist or a null or
	 * empty name gives ERROR_SAVING; otherwise it writes through a loader built from the playlist
	 * and broadcasts SAVED, or ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave == null) || (filename == null)
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Setting SAVING here also covers the EXPAND path, and it stops onDestroy from cancelling
		// this loader.
		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(playlistToSave);
		if (storage != null) {
			try {
				storage.save(this, filename);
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
	}

	/**
	 * Static so other components can check progress without binding. It returns UNKNOWN when no
	 * status is stored, and valueOf needs the stored text to be a PlaylistStatus name, which is
	 * the form setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(SETTINGS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Keeps the field and the stored preference in step; commit writes synchronously, so the
	 * stored status is up to date before the next step or broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(SETTINGS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(STATUS_KEY, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the error status first; a null
	 * filename or id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Radio173206_PlaylistManager.EXTRA_FILENAME,
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(Radio173206_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService handles queued intents one at a time on its worker, so CANCEL is acted on
		// here on the main thread, where it can reach a load or expansion already under way.
		if (intent != null && ACTION_CANCEL.equals(intent
				.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Gives the full prefix shared by every ACTION_ and BROADCAST_ name.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
}
