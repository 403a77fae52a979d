/*
 * Runs playlist work on the IntentService's single worker thread: LOAD reads a playlist file and
 * checks its age, EXPAND builds a larger playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome goes out as a local
 * broadcast, and each status change is also written to private shared preferences so other
 * components can poll it through the static read helpers. The static currentPlaylist links the
 * steps: a successful load or expand replaces it, and expand and save read from it, so they need
 * an earlier load or setCurrentPlaylist call. CANCEL is caught in onStartCommand on the main
 * thread, which flags the running loader or expander before the queued intent ever reaches the
 * worker.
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

/**
 * An {@link IntentService} subclass for asynchronously loading, expanding and saving playlists.<br/>
 * Received intents are either LOAD (see {@link #createLoadIntent(Context, String)}), EXPAND, SAVE or CANCEL.<br/>
 * The results are sent as local broadcasts with the actions <i>PLAYLIST_LOADED</i>,
 * <i>PLAYLIST_NOT_LOADED</i>, <i>PLAYLIST_EXPANDED</i>, <i>PLAYLIST_SAVED</i> or <i>ERROR</i>.<br/>
 * The current status is also stored in the shared preferences and can be read with
 * {@link #readStatus(ContextWrapper)}.
 */
public class Radio173222_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.action.CANCEL";
	
	private static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_EXPANDED";	
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager.broadcast.ERROR";

	private static final String PREFERENCES_NAME = "com.mivorio.dev614544.app620622.Radio173222.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so every later LOAD or EXPAND handled by this instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast copy
	 * its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader from the latest load or save; the main thread sets its state to CANCELLED from
	 * onStartCommand and onDestroy while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and
	 * outlives a destroyed service instance within the same process.
	 */
	private static Playlist currentPlaylist;
	
    @Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    public Radio173222_PlaylistManager() {
		super("Radio173222_PlaylistManager");
	}
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
			final String action = intent.getAction();
			// Handled here because onHandleIntent processes intents one at a time, so a queued
			// cancel would only run after the job it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
    	}
		
    	// The CANCEL intent is still enqueued here; onHandleIntent deliberately does nothing with
    	// it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
	@Override
	public void onDestroy() {
		// A save is left running when the status is SAVING so the write can complete, while an
		// ongoing load is marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isLoading() || playlistFile.isSaving()) {
				playlistFile.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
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
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms;
				// createLoadIntent passes 0, which turns the age check off in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l) /* 24 hours */;
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// An expander left cancelled by an earlier EXPAND in this instance also makes
					// this load report CANCELLED_LOADING.
					if (!cancelled &&
						(playlistFile == null || !playlistFile.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						
						// The broadcast status is STALE, NOT_FOUND or ERROR_LOADING from
						// loadPlaylist, or still LOADING when the loader failed without throwing.
						if (playlist == null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						} else if (playlist != null) {
							// AudioService is told first, and currentPlaylist is set before
							// sending, so receivers that call getCurrentPlaylist see the new
							// playlist; the status stays FRESH.
							AudioService.onPlaylistLoaded(playlist);
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Snapshot taken so the whole expansion uses one source even if setCurrentPlaylist
				// runs meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist playlist = null;
				
				// Each id defaults to 0, and Resources.getStringArray throws NotFoundException for
				// an id that does not exist, so callers must supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename keeps the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding =
						"".equals(filename) ?
						false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				final String playlistId = sourcePlaylist.id;
						
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// Stored in the field before expanding so a CANCEL arriving on the main
						// thread can reach it.
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.author = sourcePlaylist.author;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.description = sourcePlaylist.description;
							
							// Blocks this worker thread until expansion ends or is cancelled;
							// build produces the new playlist.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, and only afterwards is
						// currentPlaylist replaced by the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
	
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Saving follows the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// With no current playlist, savePlaylist ends in ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Writes the playlist through a new loader; a null playlist, a null or empty filename, or an
	 * IOException all end in ERROR_SAVING plus an ERROR broadcast, and success sets SAVED and
	 * broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Returns the loaded playlist or null and leaves the status at FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING, or unchanged when the loader reports cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
        	try {
				// Read before loading so the time spent reading the file does not count toward the
				// age.
				final long localTimeBeforeLoading = System.currentTimeMillis();
				playlistFile.load(this, filename);
				
        		if (playlistFile.isCancelled() || playlistFile.isFailed()) {
        			playlist = null;
        		} else {
					// Example: started at 1,000,000 with file timestamp 400,000 gives an age of
					// 600,000 ms, fresh under the 86,400,000 default; a timestamp later than the
					// start gives a negative age, which is treated as stale.
					final long ageMillisecs = localTimeBeforeLoading - playlistFile.timestamp;
					
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
        		}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Sets the field first, then commit() writes synchronously, so readStatus in another component
	 * sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		final android.content.SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status, so each caller sets the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * The ACTION_ and BROADCAST_ strings begin with this prefix; the EXTRA_ keys do not.
	 */
	public static String getActionPrefix() {
		return PREFERENCES_NAME + ".";
	}
	
	/**
	 * The max age of 0 disables the staleness check, so any readable file is accepted whatever its
	 * timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio173222_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing was stored yet; valueOf works because setStatus is the only
	 * writer here and it stores enum names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences =
			context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a running service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
