/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through in-process local broadcasts. onHandleIntent
 * dispatches on the action. Loading reads a file through Playlist.PlaylistLoader, with an optional
 * age limit. Expanding rebuilds the current playlist from string-array resources through
 * Playlist.PlaylistExpander and may then save it, while saving writes the current playlist. Each
 * step records a PlaylistStatus both in a field and in shared preferences, which the static is*
 * helpers read back. Cancellation arrives through onStartCommand on the main thread and flags the
 * active loader or expander.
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

public class Radio173226_PlaylistManager extends IntentService {
	
	/**
	 * The same prefix names the actions and broadcasts. With "PlaylistManager" appended, it also
	 * names the shared-preferences file that holds the status.
	 */
	private static final String PREFIX = "com.mivorio.dev614544.app620622.Radio173226.";

	public static final String ACTION_LOAD = PREFIX + "PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = PREFIX + "PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "PlaylistManager.action.CANCEL";

	public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
			PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
			PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
			PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
			PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_ERROR =
			PREFIX + "PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a package prefix without the Radio173226 segment, so they differ in form from
	 * the action strings.
	 */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";

	// The current playlist that has been loaded or expanded
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus is the only writer after the initial value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand on the main thread and read by the worker thread; once true it stays
	 * true for the lifetime of this service instance.
	 */
	private volatile boolean cancelled;
	// The PlaylistLoader instance that is currently loading or saving a playlist
	private volatile Playlist.PlaylistLoader loader;
	// The PlaylistExpander instance that is currently expanding a playlist
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Assigned in onCreate, which the framework calls before any intent reaches onHandleIntent, so
	 * the broadcast code can use it directly.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio173226_PlaylistManager() {
		super("Radio173226_PlaylistManager");
	}

	/**
	 * Builds a load request whose max age is 0, which switches off the staleness test in
	 * loadPlaylist so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio173226_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null and leaves the status unchanged when the loader reports cancellation or
	 * failure, so onHandleIntent must inspect the loader's state afterwards.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count toward the age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) return null;
				long timestamp  = loader.timestamp;
				if (maxAgeMillis > 0) {
					// Example: with a limit of 86400000 ms and a file stamped two days ago, the
					// age is 172800000, above the limit, so the result is STALE. A timestamp in
					// the future gives a negative age and is also treated as stale.
					long ageMillis = nowMillis - timestamp;
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				playlist = loader.toPlaylist(this);
				// FRESH is set only after conversion succeeds.
				setStatus(PlaylistStatus.FRESH);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// of the not-loaded broadcast can tell the two cases apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Lets other components query progress without binding to the service; returns UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				PREFIX + "PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX + "PlaylistManager.";
	}

	/**
	 * Replaces the static playlist shared by every instance of this service; ACTION_EXPAND and
	 * ACTION_SAVE operate on whatever it holds.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
	 * and the error broadcast. An IOException from the loader ends up on the same path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFIX + "PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status name is included so receivers can see which failure or cancellation caused the
	 * broadcast, which means setStatus must run before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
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
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Don't interrupt a playlist that is being saved.
		if (status != PlaylistStatus.SAVING) {
			// Only a loader still working is cancelled, and the SAVING test above lets a save run
			// to completion; setting the state field is how the loader is signalled.
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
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
				// LOADING is stored before any work, so the is* helpers report progress while the
				// file is read.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
										  86400000L);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading returns, because a cancel from
					// onStartCommand can arrive at any point during loadPlaylist.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// AudioService hears of the playlist before any broadcast goes out.
						AudioService.onPlaylistLoaded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load leaves
							// the previous playlist in place.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					}
					// Reached for a stale, missing or unreadable file. EXTRA_STATUS carries the
					// status loadPlaylist set, or LOADING when the loader failed without an
					// exception.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				// A null or empty filename ends here.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on a snapshot of the static playlist, so a later
				// setCurrentPlaylist does not change its input midway.
				final Playlist unexpandedPlaylist = currentPlaylist;
				String playlistId = null;
				if (unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					// Each resource ID defaults to 0 when its extra is missing; the four arrays
					// are passed to expand in this order.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the extra set to true and a filename that is
					// not empty; savePlaylist also rejects a null filename.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else if (unexpandedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									unexpandedPlaylist.id, unexpandedPlaylist.name);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Title, author, description and image URL are copied from the
								// source playlist before expand runs.
								expander.title = unexpandedPlaylist.title;
								expander.author = unexpandedPlaylist.author;
								expander.description = unexpandedPlaylist.description;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								final Playlist.PlaylistExpander builder =
										expander.expand(files, titles, descriptions, trackTypes);
								playlist = builder.build();
							}
						}
					}
					// Cancellation takes precedence over a built result, so a playlist finished
					// just as the cancel arrived is discarded.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast
							// goes out, so receivers that call getCurrentPlaylist see it.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving happens after the expanded broadcast, so receivers hear EXPANDED
						// before SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						return;
					}
				}
				// Reached when there is no current playlist, no resources, or no built playlist.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind earlier requests.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf ends the service, so onDestroy also cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
