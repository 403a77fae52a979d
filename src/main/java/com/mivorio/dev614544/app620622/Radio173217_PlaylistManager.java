/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static current playlist that other code reads and replaces through
 * getCurrentPlaylist and setCurrentPlaylist. onHandleIntent dispatches on the intent action and
 * records progress through setStatus, which also copies the status into shared preferences so the
 * static helpers can read it from any context. Each outcome is reported as a local broadcast.
 * Cancel requests act in onStartCommand on the main thread, on the volatile loader and expander
 * fields the worker is using. Expansion builds on a playlist that is already loaded and reads its
 * arrays from resource IDs passed as extras.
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

public class Radio173217_PlaylistManager extends IntentService {

	/**
	 * Let bits of code running in other threads monitor progress
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Special support for cancellation
	 */
	private volatile boolean cancelled;

	/**
	 * current loader is kept so that we can support cancellation
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * current expander is kept so that we can support cancellation
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * The currently loaded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Used to send all broadcasts
	 */
	private LocalBroadcastManager localBroadcastManager;

	

	private static final String ACTION_BASE = "com.mivorio.dev614544.app620622.Radio173217.PlaylistManager";
	/**
	 * Every action and broadcast name begins with this prefix, since BROADCAST_BASE is built on
	 * ACTION_BASE too.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}

	private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

	/**
	 * Extra keys use a different base from the actions, so they do not start with
	 * getActionPrefix().
	 */
	private static final String EXTRA_BASE = "com.mivorio.dev614544.app620622.PlaylistManager";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_BASE = ACTION_BASE + ".broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

	/**
	 * The preferences file is named after the action base and holds only the status key.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_BASE;
	private static final String PREF_NAME_PLAYLIST_STATUS = "STATUS";

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved file loads whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173217_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio173217_PlaylistManager() {
		super("Radio173217_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If saving, is is not preemptable
		if (status != PlaylistStatus.SAVING) {
			// Outside a save, a loader that is still loading or saving is cancelled by setting its
			// state directly.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent runs queued intents in order, so a cancel placed
			// in the queue would wait behind the work it is meant to stop.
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
		// A cancel intent is still queued here, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// sets 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				// The status is set before broadcastError because the broadcast carries the
				// current status name.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading returns, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist came back. The expander test also sees an
				// expander left over from an earlier expand.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (newPlaylist != null) {
					if (newPlaylist != null) {
						// AudioService is told before currentPlaylist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistLoaded(newPlaylist);
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The status here comes from loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
					// or still LOADING when the loader reported failure.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist expandedPlaylist = null;
			setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = currentPlaylist;
			String playlistId = null;
			if (oldPlaylist != null) {
				playlistId = oldPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so that onStartCommand and onDestroy can cancel it
						// while expand runs.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(typesResId);
							expander.author = oldPlaylist.author;
							expander.imageUrl = oldPlaylist.imageUrl;
							// The four arrays are handed over in the same order.
							expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old playlist, before currentPlaylist is switched
					// to the expanded one.
					AudioService.onPlaylistExpanded(oldPlaylist);
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// Runs on the same worker thread, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING, and the saved broadcast
						// follows the expanded one.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else {
				// With no playlist loaded, the error carries neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns the playlist, or null with the status giving the reason. The status stays LOADING
	 * when the loader reports it was cancelled or failed. It sends no broadcast; onHandleIntent
	 * does that.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		} else {
			try {
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				} else {
					long age = now - loader.timestamp;
					// With the one-day default of 86,400,000 ms, a timestamp 90,000,000 ms old
					// gives an age above maxAge, so the result is STALE. A timestamp in the future
					// gives a negative age, which is also STALE. A maxAge of 0 or less skips the
					// check.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					} else {
						// If toPlaylist throws an IOException, the status becomes ERROR_LOADING and
						// FRESH is never set.
						Playlist newPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						return newPlaylist;
					}
				}
			} catch (FileNotFoundException e) {
				// This is caught before IOException, its superclass, so a missing file gets
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Wraps the playlist in a new loader held in the loader field, so a cancel can reach it.
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		} else {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send intent
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(savedIntent);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status extra is read from the field, so callers must call setStatus first. The filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * The volatile field serves this process. The synchronous commit means getStatus, called from
	 * any context, sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		// Maintain status in shared prefs
		SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_NAME_PLAYLIST_STATUS, newStatus.name());
				editor.commit(); // Do this synchronously
			}
		}
	}

	/**
	 * Returns UNKNOWN until a status has been stored, and otherwise the last stored one, even
	 * after the service instance is gone.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains(PREF_NAME_PLAYLIST_STATUS)) {
			String stateString = sharedPreferences.getString(PREF_NAME_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			returnStatus = PlaylistStatus.valueOf(stateString);
		}
		return returnStatus;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other code replace the playlist that later save and expand requests work on.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}
}
