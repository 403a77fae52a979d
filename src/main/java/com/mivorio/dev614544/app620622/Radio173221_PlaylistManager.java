/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in a private SharedPreferences file, so other components can poll
 * it through readStatus and the is* helpers. The loaded or expanded playlist lives in a static
 * field shared across requests and service instances; expand and save read it, so a load or
 * setCurrentPlaylist must happen first. A cancel request is handled on the main thread in
 * onStartCommand, which flags the loader and expander that the worker thread checks.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio173221_PlaylistManager extends IntentService {
	private static final String INTENT_ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173221.PlaylistManager.";

	private static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";

	private static final String STATUS_PREFERENCES_FILE = "com.mivorio.dev614544.app620622.Radio173221.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";

	static final String BROADCAST_ERROR = INTENT_ACTION_PREFIX + "broadcast.ERROR";
	static final String BROADCAST_PLAYLIST_LOADED =INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance and is read and written through
	 * getCurrentPlaylist and setCurrentPlaylist as well.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced for each load or save so that onStartCommand and onDestroy can mark the running
	 * operation cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173221_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio173221_PlaylistManager() {
		super("Radio173221_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is marked cancelled unless status is SAVING, so a save under way is left to
		// finish when the service is destroyed.
		if((status != PlaylistStatus.SAVING) && (store != null) && (store.isLoading() || store.isSaving())) {
			store.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist newPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation can come from the service flag, the loader or the expander; if any
				// of them is set, the result is dropped and CANCELLED_LOADING is reported.
				if(!cancelled && ((store == null) || !store.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
					if(newPlaylist != null) {
						// AudioService is told first; only then does currentPlaylist change and
						// the loaded broadcast go out.
						AudioService.onPlaylistLoaded(newPlaylist);
						if(newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING if the loader reported failure.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once into a local, so later steps work on one
				// consistent input.
				Playlist inputPlaylist = currentPlaylist;
				if(inputPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String inputPlaylistId = inputPlaylist.id;
				Playlist newPlaylist = null;
				// Missing extras default to 0, so the caller must supply all four string-array
				// resource ids.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylist.id);
					return;
				} else {
					Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = inputPlaylist.author;
							expander.imageUrl = inputPlaylist.imageUrl;
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from onStartCommand while expand ran, so
				// its result is discarded before use.
				if((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, inputPlaylistId);
					return;
				}
				if(newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the input playlist, not the expanded one, and is
					// called before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(inputPlaylist);
					if(newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// The save runs on the same worker thread, so status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if(saveAfterExpanding)
						savePlaylist(newPlaylist, fileName);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, inputPlaylistId);
				}
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist inputPlaylist = currentPlaylist;
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// If nothing has been loaded, currentPlaylist is null and savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(inputPlaylist, fileName);
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader held in store, so a cancel can reach it, then writes it
	 * and broadcasts SAVED or an error; only IOException is caught.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		if((playlist == null) || (fileName == null) || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistLoader(playlist);
		if(store == null)
			return;
		try {
			store.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileName);
			broadcaster.sendBroadcast(intent);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind queued work; the cancel intent still reaches
		// onHandleIntent, where it does nothing.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(store != null) {
				store.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or I/O error. Example: max age
	 * 86,400,000 and file timestamp 90,000,000 ms before now gives age 90,000,000 and STALE; a
	 * timestamp in the future gives a negative age and STALE too.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxLoadAgeMillisecs) {
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		if(store == null)
			return null;
		// Set only in the catch blocks, so the final setStatus runs only after an exception.
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		try {
			long timeNow = System.currentTimeMillis();
			store.load(this, fileName);
			// Returns without setting a new status, so status stays LOADING.
			if(store.isCancelled() || store.isFailed())
				return null;
			long fileAge = timeNow - store.timestamp;
			if((maxLoadAgeMillisecs > 0) && ((fileAge < 0) || (fileAge > maxLoadAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = store.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch(FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch(IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
		if(errorStatus != PlaylistStatus.UNKNOWN)
			setStatus(errorStatus);
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; stored values are always enum names
	 * written by setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if((prefs != null) && prefs.contains(STATUS_PREFS_KEY))
			return PlaylistStatus.valueOf(prefs.getString(STATUS_PREFS_KEY, defaultStatus.name()));
		return defaultStatus;
	}

	/**
	 * commit writes synchronously, so a readStatus from another component right afterwards sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_FILE, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(STATUS_PREFS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Carries the current status so receivers can tell which step failed; file name and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return INTENT_ACTION_PREFIX;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
}
