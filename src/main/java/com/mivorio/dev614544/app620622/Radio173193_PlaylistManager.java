/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so static helpers such as readStatus
 * and isLoading can query progress from any context without a service instance. A load fills the
 * shared static currentPlaylist. An expand reads it and replaces it with the expanded result, and
 * a save writes it to a file, so an expand or a save expects an earlier load. Cancel requests
 * arrive through onStartCommand on the main thread and flag the running loader or expander, which
 * the worker checks once its step returns.
 */
package com.mivorio.dev614544.app620622;

import static com.mivorio.dev614544.app620622.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio173193_PlaylistManager extends IntentService {
    public Radio173193_PlaylistManager() {
        super("Radio173193_PlaylistManager");
    }

    /**
     * Creates an intent asking this service to perform ACTION_LOAD for the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio173193_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // By default, there is no max age on the file:
        intent.putExtra(EXTRA_MAX_FILE_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Replaced on each load or save. It is volatile because onStartCommand and onDestroy read it
     * on the main thread to cancel work that the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel request; the load and expand branches read it after their work returns.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which the framework runs before any request is handled, so every
     * broadcast can rely on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the last value written by updateStatus; broadcasts copy its name into the status
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns null when the file is stale, missing or unreadable, after recording the matching
     * status. It also returns null when the loader reports cancelled or failed, with no status
     * change.
     */
    private Playlist loadPlaylist(final String fileName, long maxFileAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            Playlist playlist = null;
            try {
                // Taking the time before the load measures age from the start of the request, not
                // from after a slow read.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    return playlist;
                }
                long ageMillis = now - this.loader.timestamp;
                // A zero or negative limit disables the check. With the one-day limit of
                // 86,400,000 ms and a file stamped two days earlier, ageMillis is 172,800,000, so
                // the file is STALE. A timestamp in the future gives a negative age and is also
                // STALE.
                if (maxFileAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxFileAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                return playlist;
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Returns UNKNOWN until a first status has been written. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS, UNKNOWN.name()));
        }
        return playlistStatus;
    }

	/**
	 * Every action and broadcast name here starts with this prefix, so receivers can use it to
	 * build or match them.
	 */
	public static String getActionPrefix()
	{
		return PLAYLIST_ACTION_PREFIX;
	}

    private static final String PLAYLIST_ACTION_PREFIX = ("com.mivorio.dev614544.app620622.Radio173193.PlaylistManager.");
	private static final String ACTION_LOAD = (PLAYLIST_ACTION_PREFIX + "action.LOAD");
	private static final String ACTION_SAVE = (PLAYLIST_ACTION_PREFIX + "action.SAVE");
	private static final String ACTION_EXPAND = (PLAYLIST_ACTION_PREFIX + "action.EXPAND");
	private static final String ACTION_CANCEL = (PLAYLIST_ACTION_PREFIX + "action.CANCEL");
	// Extras use a prefix of their own, without the "Radio173193" part.
	private static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.extra.";
	/**
	 * Read by onHandleIntent for ACTION_LOAD; a value of zero or less turns off the staleness
	 * check.
	 */
	private static final String EXTRA_MAX_FILE_AGE_MILLIS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
	private static final String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");
	private static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
	private static final String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");
	private static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
	/**
	 * These four extras hold string-array resource ids for ACTION_EXPAND. Each must be present,
	 * since a missing one reads as 0 and getStringArray rejects that with
	 * Resources.NotFoundException.
	 */
	private static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
	private static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
	private static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
	private static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");

	/**
	 * Static, so it outlives a service instance and is shared by loads, expands, saves and the
	 * static accessors below.
	 */
	private static Playlist currentPlaylist; // Make readable from other places.

	/**
	 * Private preferences file that updateStatus writes and readStatus reads, under the single key
	 * PREFS_STATUS.
	 */
	private static final String PREFS_FILE = "com.mivorio.dev614544.app620622.Radio173193.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	static Playlist getCurrentPlaylist() {
	    return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		// EXPANDING counts here and in isSaving, because an expand builds a new playlist and may
		// then save it.
		return playlistStatus == LOADING || playlistStatus == EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == SAVING || playlistStatus == EXPANDING;
	}

	/**
	 * All broadcasts go through LocalBroadcastManager, so only receivers in this process see them;
	 * each one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = (PLAYLIST_ACTION_PREFIX + "broadcast.");
	private static final String BC_PLAYLIST_SAVED = (BROADCAST_PREFIX + "PLAYLIST_SAVED");
	private static final String BC_PLAYLIST_EXPANDED = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	private static final String BC_PLAYLIST_LOADED = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
	private static final String BC_PLAYLIST_NOT_LOADED = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
	private static final String BC_ERROR = (BROADCAST_PREFIX + "ERROR");

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running when the status is SAVING, so destruction does not cut off a
		// save in progress; a load in progress is marked cancelled.
		if (this.status != SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

    /**
     * This method is invoked on the worker thread with a request to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService delivers requests one at a time, so loads, expands and saves never overlap
        // on the worker thread. A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written first so that isLoading reports true while the file is read.
                updateStatus(LOADING);
                // Default is 1 day:
                long maxFileAgeMillis = 1000L * 60 * 60 * 24;
                maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_FILE_AGE_MILLIS, maxFileAgeMillis);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null or empty name skips the load and ends in ERROR_LOADING, with an error
                // broadcast that carries the name when it is not null.
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxFileAgeMillis);
                    // Cancellation wins over any result: a playlist that did load is still dropped
                    // if a cancel arrived during the read.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        updateStatus(CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // AudioService is told before currentPlaylist changes and before receivers
                        // hear of the load.
                        AudioService.onPlaylistLoaded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BC_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
						    broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
						// loadPlaylist, or still LOADING when the loader itself reported failure.
						Intent broadcast = new Intent();
						broadcast.setAction(BC_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    updateStatus(ERROR_LOADING);
				    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(EXPANDING);
                // One snapshot of currentPlaylist is taken, so a later setCurrentPlaylist call
                // cannot swap the source during the expand.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String sourceId = source.id;
                    int expandedFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int expandedTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int expandedDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int expandedTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    Playlist expanded = null;
                    String targetFile = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename is not equal to the empty string, so with the boolean extra
                    // set the save is still attempted and savePlaylist then records ERROR_SAVING.
                    // An empty name disables saving.
                    boolean saveAfterExpanding = !"".equals(targetFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
						updateStatus(CANCELLED_EXPANDING);
						broadcastError(null, source.id);
                    } else if (source != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is stored in the field before expand runs, so a
                            // cancel request can reach it.
                            this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (this.expander != null) {
                                String[] expandedFiles = res.getStringArray(expandedFilesResId);
                                String[] expandedTitles = res.getStringArray(expandedTitlesResId);
                                String[] expandedDescriptions = res.getStringArray(expandedDescriptionsResId);
                                String[] expandedTypes = res.getStringArray(expandedTypesResId);
                                expanded = this.expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTypes).build();
                            }
                        }
                    }
                    // The status check keeps a cancel seen before expanding from being reported
                    // twice. Otherwise, a cancel during expand takes priority over the built
                    // result.
                    if (this.status != CANCELLED_EXPANDING && this.expander != null && this.expander.isCancelled()) {
						updateStatus(CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
                    } else if (expanded != null) {
                        updateStatus(EXPANDED);
                        // The audio service receives the source playlist, before currentPlaylist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(source);
                        if (expanded != null) {
                            // Set the expanded playlist as current and broadcast the event.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BC_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcaster.sendBroadcast(broadcast);
                        }
                        // After a save, the final status becomes SAVED or ERROR_SAVING in place of
                        // EXPANDED.
                        if (saveAfterExpanding) {
                            // Save the playlist into the given file.
                            savePlaylist(expanded, targetFile);
                        }
                    } else if (this.status != CANCELLED_EXPANDING) {
						updateStatus(ERROR_EXPANDING);
						broadcastError(null, sourceId);
                    }
                } else {
					updateStatus(ERROR_EXPANDING);
					broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE needs a playlist already in currentPlaylist. With none, savePlaylist
                // records ERROR_SAVING and broadcasts the error.
                updateStatus(SAVING);
                final String targetFile = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, targetFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Used both by ACTION_SAVE and by a save after expanding. A null playlist or a null or empty
     * target skips writing and ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist current, String targetFile) {
        if (current != null && targetFile != null && !"".equals(targetFile)) {
            updateStatus(SAVING);
            // The loader field now wraps the playlist being saved, so a cancel request reaches the
            // save. onDestroy leaves it alone because the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(current);
            if (this.loader != null) {
				try {
                    this.loader.save(this, targetFile);
                    updateStatus(SAVED);
                    // Broadcast the successfully saved file.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BC_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, targetFile);
                    this.broadcaster.sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
					updateStatus(ERROR_SAVING);
					broadcastError(targetFile, null);
                }
            }
			return;
        }
		updateStatus(ERROR_SAVING);
		broadcastError(targetFile, null);
    }

	/**
	 * Writes with commit, which blocks until the value is stored, so a readStatus call from
	 * another component right afterwards sees the new status.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	* Broadcast error (status) and include the respective context params.
	**/
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BC_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever updateStatus set last, so each caller updates the status
		// before calling this.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
		    broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		this.broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
		// reach work already running on the worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still running. The cancel intent is still handed to super below and later
				// reaches onHandleIntent, where it does nothing.
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }
}
