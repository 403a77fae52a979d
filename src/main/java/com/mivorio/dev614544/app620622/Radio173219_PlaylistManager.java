/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, announcing every
 * outcome by local broadcast and persisting a status name to private shared preferences so other
 * components can poll it through readStatus and the is* helpers. A loaded or expanded playlist is
 * kept in a static field that outlives each service instance. EXPAND and SAVE work on that field,
 * so a successful LOAD or a setCurrentPlaylist call must come first. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the service and cancels the active loader or
 * expander; the worker checks these after each step and reports cancellation instead of a result.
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

public class Radio173219_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173219.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Drops the last character, the trailing dot of ACTION_PREFIX, so the preference file is named
	 * by the prefix without it.
	 */
	public static final String PREF_FILE = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	public static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * At zero or below, the age check in loadPlaylist is skipped; when the extra is absent,
	 * onHandleIntent uses one day, 86,400,000 ms.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when this boolean is true and EXTRA_FILENAME is not the empty string; the
	 * expanded playlist is then saved to that file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * String-array resource ids for EXPAND; each defaults to 0 when absent, and all four are read
	 * with getStringArray, so callers must supply all of them.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onHandleIntent replaces these on the worker thread while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistFile;

	/**
	 * Only CANCEL sets this and nothing resets it, so every later LOAD or EXPAND handled by the
	 * same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it,
	 * so callers must set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it survives between service instances; set by LOAD, EXPAND and setCurrentPlaylist,
	 * and consumed by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	public Radio173219_PlaylistManager() {
		super("Radio173219_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the staleness check, so a LOAD from this intent accepts the saved
	 * file however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio173219_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns the parsed playlist with status FRESH, or null after setting STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled or failed load returns null and leaves the status as the caller
	 * set it. Example: maxAgeMillis 3,600,000 and a file timestamp two hours old gives an age of
	 * 7,200,000, which exceeds the limit, so the result is STALE.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before load, so the time spent reading is not added to the age.
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// No status is set here; onHandleIntent checks the loader's cancel flag right
				// after this returns.
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					return null;
				}
				final long age = (now - playlistFile.timestamp); 
				// A negative age, meaning a timestamp later than now, is treated as stale too.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				final Playlist playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				return playlist;
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when the key is absent; otherwise Enum.valueOf rebuilds the constant from
	 * the stored name and throws IllegalArgumentException for a name that matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other components seed the playlist that EXPAND and SAVE will use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a loader built from the playlist. On success it sets SAVED and broadcasts the
	 * filename. A null playlist, a null or empty filename, or an IOException each end in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the field so onDestroy and CANCEL can reach the loader during the save.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is written first and the preference is committed synchronously, so a readStatus
	 * call on any thread sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the failure status before calling;
	 * filename and id are attached only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here, and isBusy below counts it as busy as well.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so broadcasts are only possible after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader is not marked cancelled; otherwise a loader that is
		// still loading or saving is flagged CANCELLED when the service is destroyed.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// Set before validation, so a missing filename moves the status from LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day only if the extra is absent; createLoadIntent always sends 0.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Checked after loading, so a playlist that finished loading after CANCEL arrived is
			// discarded and reported as CANCELLED_LOADING.
			if (cancelled 
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled())
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				// AudioService is told first; currentPlaylist is updated only when the broadcast
				// is built.
				AudioService.onPlaylistLoaded(playlist);
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason, for example STALE or NOT_FOUND, or LOADING when the loader
				// failed or was cancelled without an exception.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}

		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the static field, so a concurrent setCurrentPlaylist does not change the
			// playlist being expanded.
			final Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = unexpandedPlaylist.id;
			Playlist playlist = null;

			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
			final boolean saveAfterExpanding = !"".equals(saveFilename) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Checked before the resource arrays are read, so a pending cancel skips expansion
			// entirely.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylist.id);
				return;
			}
			else if (unexpandedPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					/* Expand playlist */
					playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
					if (playlistExpander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						playlistExpander.author = unexpandedPlaylist.author;
						playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
						playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that lands during expand wins even if a playlist was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the unexpanded playlist, while currentPlaylist and the
				// broadcast id come from the expanded one.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);

				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Runs after the EXPANDED broadcast, so a failed save changes the status to
				// ERROR_SAVING after listeners have been told of the expansion.
				if (saveAfterExpanding) {
					savePlaylist(playlist, saveFilename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}

		if (ACTION_SAVE.equals(action)) {
			// If no playlist has been loaded or set, savePlaylist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}

		if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}	

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each start arrives, before the intent is queued, so CANCEL
		// reaches work already running in onHandleIntent; super still queues the CANCEL intent,
		// where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Requests that the service stop, which leads to onDestroy and its own loader and
			// expander checks.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
