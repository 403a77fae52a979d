/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome to the UI through local broadcasts. Every step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences, so the static
 * helpers getStatus, isLoading and isBusy can read it from any ContextWrapper without a service
 * instance. The playlist that was loaded or expanded is kept in a static field. ACTION_EXPAND and
 * ACTION_SAVE act on that field, so a successful load or a setCurrentPlaylist call has to come
 * first. ACTION_CANCEL is acted on in onStartCommand, so it can flag the running loader or
 * expander while an earlier intent is still being handled.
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

public class Radio173207_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	/**
	 * Set by ACTION_CANCEL in onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile Playlist.PlaylistLoader loader = null;

	public Radio173207_PlaylistManager() {
		super("Radio173207_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
     * onHandleIntent would use its default of one day.
     */
    static Intent createLoadIntent (Context context, String playlistName) {
        Intent playlistIntent = new Intent(Radio173207_PlaylistManager.ACTION_LOAD, null, context, Radio173207_PlaylistManager.class);
        playlistIntent.putExtra(Radio173207_PlaylistManager.EXTRA_FILENAME, playlistName);
        playlistIntent.putExtra(Radio173207_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return playlistIntent;
    }
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The first
	 * three set STALE, NOT_FOUND or ERROR_LOADING; a cancel or failure leaves the status
	 * unchanged, which is LOADING when called from onHandleIntent.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the file's age is measured from the start
				// of the request.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
                    long lastModified = loader.timestamp;
                    if (maxAgeMillis > 0) {
                        long difference = time - lastModified;
                        // With maxAgeMillis 3600000 and a timestamp two hours old, the difference
                        // is 7200000, which is past the limit, so the result is STALE. A negative
                        // difference (a timestamp in the future) is also treated as stale.
                        if (difference < 0 || difference > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when no status was ever stored. valueOf throws
	 * IllegalArgumentException if the stored text does not name a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				ps = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ps;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. Only a successful save sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy and a cancel now see the save loader instead
			// of the earlier load loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify UI recipients that the playlist has been saved.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);

		// Notify UI recipients that there was an error saving the playlist
		broadcastError(filename,null);
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the worker goes on to
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
		    SharedPreferences.Editor editor = sp.edit();
		    if (editor != null) {
		    	editor.putString("STATUS", status.name());
		    	editor.commit();
		    }
		}
	}

	/**
	 * The status extra is taken from the field, so setStatus must be called before this method.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (id != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio173207_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * LOADING alone does not count as busy. Only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = Radio173207_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ask the loader or expander to shut up and go away
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, this defaults to one day in milliseconds.
                final long maxAgeMillis= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && !filename.equals("")) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist was returned.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Notify UI recipients that the whole process has been canceled
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						// AudioService is told about the playlist before the UI broadcast goes
						// out.
						AudioService.onPlaylistLoaded(playlist);

						// Notify UI recipients that the playlist has been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// Notify UI recipients playlist not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn the reason from this extra: STALE, NOT_FOUND or
						// ERROR_LOADING, or LOADING when the loader was cancelled or failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String id = null;
				Playlist playlist = currentPlaylist;

				if (playlist != null) {
					// Extract the expansion parameters from the incoming Intent and expand the playlist
					Playlist expandedPlaylist = null;
					id = playlist.id;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check when the flag is set. savePlaylist then
					// reports ERROR_SAVING for it.
					boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked once before the expansion starts. A cancel that arrives during the
					// expansion is caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					else {
						expandedPlaylist = null;
					}

					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);


						// Notify UI recipients that the playlist has been expanded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the shared one before the optional save,
						// so a later ACTION_SAVE also writes the expanded version.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					// There is no current playlist, so the error broadcast carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, and on bad input immediately replaces it with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while the worker may still be inside onHandleIntent. The
			// loader state and the expander are flagged directly so the running work can see them.
			if (ACTION_CANCEL.equals(action)) {
				// Ensure that no further important work gets done
				// and that this Service will stop itself
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which cancels the loader and expander again if they
				// are still active.
				stopSelf();
			}
		}
		// super also enqueues the intent, so ACTION_CANCEL reaches onHandleIntent as well, where
		// its branch does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	// ---------- metadata prefixes ---------- //

	private final static String PLAYLIST_MANAGER_PREF_NAME = "com.mivorio.dev614544.app620622.Radio173207.PlaylistManager";
	/**
	 * Actions and broadcasts share the preference name as a prefix. Extras use a separate prefix.
	 */
	private final static String ACTION_PREFIX = PLAYLIST_MANAGER_PREF_NAME + ".";
	private final static String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.extra.";
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	// ---------- intent actions ---------- //

	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// ---------- intent broadcast codes ---------- //

	// ---------- used by PlaylistManager ---------- //

	public final static String BROADCAST_PLAYLIST_SAVED = "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_LOADED = "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = "ERROR";

	// ---------- intent extra keys ---------- //

	// ---------- used by PlaylistManager ---------- //

	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
}
