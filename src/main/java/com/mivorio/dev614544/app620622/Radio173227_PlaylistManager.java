/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request stores its progress in shared preferences through setStatus, so readStatus and the
 * is* helpers can query it from any context. Outcomes go out as local broadcasts, and successful
 * loads and expansions also notify AudioService. A load reads through a PlaylistLoader and rejects
 * files older than the requested age; an expansion builds a new playlist from the static current
 * playlist plus four string-array resources and can then save it. Cancel requests are handled on
 * the main thread by flagging the live loader and expander, which the worker checks once their
 * work returns.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614544.app620622.Playlist.PlaylistExpander;
import com.mivorio.dev614544.app620622.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio173227_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name begins with this prefix, and getActionPrefix exposes it to
	 * other components.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173227.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXPAND_FILES_RES_ID_EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXPAND_TITLES_RES_ID_EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXPAND_DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXPAND_TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXPAND_SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String ERROR_STATUS_EXTRA = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev614544.app620622.Radio173227.PlaylistManager";
	private static final String STATUS_PREFERENCE = "STATUS";
	/**
	 * Static, so it is shared by every instance of the service and read through
	 * getCurrentPlaylist; successful loads and expansions replace it, and expand and save requests
	 * act on it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the value stored in preferences. It is volatile because onStartCommand and onDestroy
	 * run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this and nothing in this class clears it, so once a cancel arrives,
	 * later load and expand requests on this instance report as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio173227_PlaylistManager() {
		super("Radio173227_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist; without the extra,
	 * onHandleIntent would fall back to 86400000 ms, that is 24 hours.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Radio173227_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, playlistFileName);
		intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and also as saving below, since an expansion may end
		// with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save runs, the loader is left alone so the file write can finish; otherwise an
		// unfinished load or save is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					// stops the loader's file I/O
					loader.state = PlaylistLoader.PlaylistFileState.CANCELLED;
				}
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				long maxAgeMillis = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS_EXTRA, 86400000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The result is used only if no cancel arrived through the service flag, the
					// loader or the expander.
					if (!cancelled && !(loader != null && loader.isCancelled())
						&& !(expander != null && expander.isCancelled())) {
						if (playlist != null) {
							AudioService.onPlaylistLoaded(playlist);
							// AudioService is told first, then currentPlaylist is replaced before
							// the broadcast goes out, so receivers that call getCurrentPlaylist
							// see the new playlist.
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
								broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left behind, such as STALE,
							// NOT_FOUND or ERROR_LOADING. If the loader failed without throwing,
							// the status is still LOADING.
							broadcast.putExtra(ERROR_STATUS_EXTRA, status.name());
							broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// An expansion needs an already loaded playlist; without one only an error with no
				// id is broadcast.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				String fileName = null;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXPAND_FILES_RES_ID_EXTRA, 0);
					int titlesResId = intent.getIntExtra(EXPAND_TITLES_RES_ID_EXTRA, 0);
					int descriptionsResId = intent.getIntExtra(EXPAND_DESCRIPTIONS_RES_ID_EXTRA, 0);
					int trackTypesResId = intent.getIntExtra(EXPAND_TRACK_TYPES_RES_ID_EXTRA, 0);
					fileName = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					// A null filename passes this check, so with the save flag set, savePlaylist
					// then reports ERROR_SAVING.
					if (!"".equals(fileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXPAND_SAVE_AFTER_EXPANDING_EXTRA, false);
					}
					playlist = expandPlaylist(playlist,
							filesResId, titlesResId, descriptionsResId, trackTypesResId);
					// expandPlaylist has already broadcast the cancel error in this case, so
					// returning here avoids a second broadcast.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						return;
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This runs before currentPlaylist is replaced below, so AudioService
						// receives the playlist that was current before the expansion.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding != false) {
							savePlaylist(playlist, fileName);
						}
						return;
					}
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread before the intent is queued, so these
				// flags reach a load or expansion already running on the worker thread.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field so onStartCommand and onDestroy can mark it cancelled while it
		// reads.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before reading so the read time does not add to the age. For
				// example, with maxAgeMillis 86400000 and a timestamp 1000 ms before now, age is 1000
				// and the playlist counts as FRESH. A timestamp later than now gives a negative
				// age, which counts as STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel or failure the status is left as LOADING and null is returned.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timestamp = loader.timestamp;
					long age = now - timestamp;
					// Worked case: with maxAgeMillis 3600000 and a file written 7200000 ms ago,
					// age exceeds the limit and the status becomes STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}

		return playlist;
	}

	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Playlist expansion = null;

		// Checked before any resources are read; the caller only passes a non-null playlist.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.id);
		} else if (playlist != null) {
			Resources res = getResources();
			if (res != null) {
				// Stored in the field so a cancel or onDestroy can reach it while it runs.
				expander = new PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					String[] paths = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descriptionsResId);
					String[] trackTypes = res.getStringArray(trackTypesResId);
					PlaylistExpander currentExpander = expander;
					// The expansion takes its author and image URL from the source
					// playlist.
					currentExpander.author = playlist.author;
					currentExpander.imageUrl = playlist.imageUrl;
					// The four arrays are passed in this fixed order, and the builder that expand
					// returns produces the new playlist.
					expansion = currentExpander.expand(paths, titles, descriptions, trackTypes).build();
				}
			}
		}

		return expansion;
	}

	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING; otherwise writes
	 * through a new loader and broadcasts SAVED with the filename, or ERROR_SAVING if an
	 * IOException occurs.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a later cancel targets this save rather than an earlier
			// load.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor  != null) {
				editor.putString(STATUS_PREFERENCE, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is taken from the field, so callers must call setStatus before this to
	 * report the right error.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(ERROR_STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
