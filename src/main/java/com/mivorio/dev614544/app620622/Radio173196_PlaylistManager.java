/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. The worker handles one queued intent at a time. Each step records
 * a PlaylistStatus in a field and in private SharedPreferences, so other components can query
 * progress through the static readStatus helpers without a service instance. The loaded or
 * expanded playlist is kept in a static field shared with the rest of the app. EXPAND and SAVE act
 * on whatever that field holds, so a LOAD or setCurrentPlaylist must come first. Cancel intents
 * are caught in onStartCommand on the main thread, which flags the in-flight loader and expander
 * that the worker checks after each step.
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

public class Radio173196_PlaylistManager extends IntentService {

	private static final String PKG = "com.mivorio.dev614544.app620622.";
	private static final String CLASSNAME = "PlaylistManager.";
	/**
	 * The prefix ends in a dot, so action and broadcast names append their suffix directly, while
	 * extras use a shorter prefix without the service segment.
	 */
	private static final String ACTION_SERVICE_PREFIX = PKG + "Radio173196." + CLASSNAME;

	private static final String ACTION_LOAD = ACTION_SERVICE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_SERVICE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_SERVICE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_SERVICE_PREFIX + "action.CANCEL";

	private static final String EXTRA_STATUS = PKG + CLASSNAME + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = PKG + CLASSNAME + "extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = PKG + CLASSNAME + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = PKG + CLASSNAME + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PKG + CLASSNAME + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PKG + CLASSNAME + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PKG + CLASSNAME + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PKG + CLASSNAME + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MS = PKG + CLASSNAME + "extra.MAX_AGE_MILLISECS";

	private static final String ACTION_BROADCAST_PREFIX = ACTION_SERVICE_PREFIX + "broadcast.";

	private static final String ACTION_BROADCAST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_BROADCAST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 * The action prefix without its trailing dot:
	 * "com.mivorio.dev614544.app620622.Radio173196.PlaylistManager".
	 */
	private static final String PREF_NAME = ACTION_SERVICE_PREFIX.substring(0, ACTION_SERVICE_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Volatile because the worker writes it while onStartCommand and onDestroy read it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is
	 * drained.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile so a cancel on the main thread reaches whichever loader the worker created last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate, and every broadcast in this class depends on it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio173196_PlaylistManager() {
		super("Radio173196_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_SERVICE_PREFIX;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age; an intent lacking this
	 * extra would fall back to the 24-hour default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173196_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	/**
	 * The age is measured from the time the read started. For example, with a max age of
	 * 86,400,000 and a file stamped 90,000,000 ms earlier, the age exceeds the limit, so the
	 * status becomes STALE and null is returned. A timestamp in the future gives a negative age,
	 * which is also stale unless maxAgeMS <= 0. When the loader reports cancelled or failed, the
	 * status is left at LOADING and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
	Playlist playlist = null;
	long lastModified;
	long now;

	loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				now = System.currentTimeMillis();

				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.isFailed()) {
					lastModified = loader.timestamp;

					long age = now - lastModified;
					if(maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {

						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Storing the wrapper in the loader field lets onStartCommand reach this save as well.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				if(loader != null) {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws if the stored name
	 * matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences.Editor prefsEditor = null;

		SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if(prefs != null) {
			prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readers in other components see the new status
				// as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * These helpers read the persisted status, not the field, so they work from any
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the playlist that later EXPAND and SAVE intents operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastError(String filename, String currentPlaylistId) {
	Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status name so receivers can tell which step failed; the filename
		// and id are added only when non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(currentPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	String action;
		if(intent != null) {
			action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so an empty name still
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24L * 60L * 60L * 1000L);

				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked after the load returns and takes precedence over a
					// loaded playlist; an expander left over from an earlier EXPAND is checked
					// too.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						// loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if(playlist != null) {
							// The static playlist is replaced before the LOADED broadcast is sent,
							// so receivers calling getCurrentPlaylist see the new one.
							AudioService.onPlaylistLoaded(playlist);

							Intent notificationIntent = new Intent();
							notificationIntent.setAction(ACTION_BROADCAST_LOADED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							notificationIntent.putExtra(EXTRA_FILENAME, filename);
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						}
					} else {
						Intent notificationIntent = new Intent();
						notificationIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
						notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// loader reported failure without throwing.
						notificationIntent.putExtra(EXTRA_STATUS, status.name());
						notificationIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notificationIntent);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				Playlist playlist = currentPlaylist;
				String currentPlaylistId = null;

				if(playlist != null) {
					currentPlaylistId = playlist.id;
					// Each resource id defaults to 0 when absent, which getStringArray cannot
					// resolve, so it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename passes this check, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// A cancel that arrived before this intent is reported here, and the later
					// checks skip it because the status is already CANCELLED_EXPANDING.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								// The four arrays are read as parallel lists. Description, author
								// and image URL are copied from the source playlist because the
								// expander constructor takes only the id and title.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// check if cancelled
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// A cancel before expanding has already been reported.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						// The expanded playlist replaces the static one before the EXPANDED
						// broadcast is sent.
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {
							Intent notificationIntent = new Intent();
							notificationIntent.setAction(ACTION_BROADCAST_EXPANDED);
							notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(notificationIntent);
						}
						// Saving runs after the EXPANDED broadcast, so receivers get it before the
						// SAVED or ERROR broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when no expanded playlist was built, for example when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again for valid arguments, or ERROR_SAVING for invalid
				// ones.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}

	}

	@Override
	public void onDestroy() {
		// A loader still loading or saving is marked cancelled unless the status is SAVING; a
		// pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			// This runs on the main thread before the intent is queued, so it can flag work the
			// worker is busy with. super still queues the CANCEL intent, and onHandleIntent does
			// nothing with it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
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
}
