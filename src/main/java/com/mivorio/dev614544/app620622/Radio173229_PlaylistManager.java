/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * while CANCEL is caught earlier in onStartCommand on the main thread. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, so other components
 * can poll it through readStatus and the isExpanding-style helpers. The last loaded or expanded
 * playlist sits in a static field that EXPAND and SAVE start from, so they only have work to do
 * after a LOAD or setCurrentPlaylist has filled it. Every outcome goes out as a local broadcast
 * carrying the filename, the playlist id or the status.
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
 * An {@link IntentService} that loads, expands and saves the current {@link Playlist}
 * on a separate handler thread.
 * <p>
 * The result of each request is reported with a local broadcast, and the current
 * {@link PlaylistStatus} is stored in the shared preferences.
 */
public class Radio173229_PlaylistManager extends IntentService {
	/**
	 * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile;
	 * it is never cleared, so every later LOAD or EXPAND handled by the same service instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the value last written by setStatus; broadcasts read it from here, while other
	 * components read the copy kept in shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on every load and save; onStartCommand and onDestroy reach into it from the main
	 * thread to mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static, so it outlives this service instance and is shared with the static accessors; EXPAND
	 * and SAVE both start from it.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;

	/**
	 * Action, extra and broadcast names used with this service.
	 */
	static class PlaylistManager {
		static class action {
			static final String CANCEL = getActionPrefix() + "action.CANCEL";
			static final String LOAD = getActionPrefix() + "action.LOAD";
			static final String EXPAND = getActionPrefix() + "action.EXPAND";
			static final String SAVE = getActionPrefix() + "action.SAVE";
		}
		static class extra {
			static final String FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
			static final String TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
			static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
			static final String TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
			static final String FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
			static final String MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
			static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
			static final String PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
			static final String STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
		}
		static class broadcast {
			static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
			static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
			static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
			static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
			static final String ERROR = getActionPrefix() + "broadcast.ERROR";
		}
	}

	public static String getActionPrefix() { return "com.mivorio.dev614544.app620622.Radio173229.PlaylistManager."; }
	
    @Override
    public void onCreate()    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	public Radio173229_PlaylistManager() {
		super("Radio173229_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age check and accept the file however old it is;
	 * without this extra, onHandleIntent would fall back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent result = new Intent(PlaylistManager.action.LOAD, null, packageContext, Radio173229_PlaylistManager.class);
		result.putExtra(PlaylistManager.extra.FILENAME, filename);
		result.putExtra(PlaylistManager.extra.MAX_AGE_MILLISECS, (long)0);
		return result;
	}

	/**
	 * Loads the playlist from a file. Returns null if the file is older than maxAgeMillis
	 * (when maxAgeMillis is positive) or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the age counts from when the request began. Example:
				// maxAgeMillis 86400000 and a timestamp two days earlier give ageMillis 172800000,
				// which is over the limit, so status becomes STALE and null is returned.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled or failed load that throws nothing leaves status as the caller's
				// LOADING and returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					final long ageMillis = now - playlistLoader.timestamp;
					// A negative age means a timestamp later than now, which counts as stale too.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the stored copy rather than the field, so it works from any component whether or not
	 * the service is running. A stored string that is not a PlaylistStatus name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev614544.app620622.Radio173229.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * success turns true only after save returns without an IOException; a null playlist, a null
	 * or empty filename or a failed save all end in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					success = true;
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PlaylistManager.broadcast.PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(PlaylistManager.extra.FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes before returning, so readStatus callers see the new status as soon as
		// setStatus returns.
		final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev614544.app620622.Radio173229.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PlaylistManager.broadcast.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at the moment of the error tells receivers which step failed, for example
		// ERROR_SAVING or CANCELLED_EXPANDING.
		broadcastIntent.putExtra(PlaylistManager.extra.STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(PlaylistManager.extra.FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(PlaylistManager.extra.PLAYLIST_ID, playlistId);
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy on the worker, so cancelling
		// works through the volatile flag and by marking the loader and expander directly.
		if (intent != null && PlaylistManager.action.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// CANCEL still reaches super, which queues it; onHandleIntent has no branch for it, so it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()   {
		// A loader that is mid-save while status is SAVING is left alone, so destroying the
		// service does not cancel that save.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
			playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (PlaylistManager.action.LOAD.equals(action)) { 
				// Set before the filename check, so an empty request still passes through LOADING
				// on its way to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(PlaylistManager.extra.FILENAME);
				// 86400000 ms is 24 hours, used only when the extra is missing; createLoadIntent
				// always sends 0 instead.
				long maxAgeMillis = intent.getLongExtra(PlaylistManager.extra.MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: even a playlist that was read is dropped if
					// any cancel flag is set.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null){
						AudioService.onPlaylistLoaded(playlist);
						// Broadcast received Playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PlaylistManager.broadcast.PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast goes out, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PlaylistManager.extra.FILENAME, filename);
						broadcastIntent.putExtra(PlaylistManager.extra.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Broadcast playlist not loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PlaylistManager.broadcast.PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
						// or still LOADING when the loader failed without throwing.
						broadcastIntent.putExtra(PlaylistManager.extra.STATUS, status.name());
						broadcastIntent.putExtra(PlaylistManager.extra.FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (PlaylistManager.action.EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once, so the whole request works on one playlist even if
				// setCurrentPlaylist runs meanwhile.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					boolean saveAfterExpanding = false;
					// A missing resource extra defaults to 0, and getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(PlaylistManager.extra.FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PlaylistManager.extra.TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PlaylistManager.extra.DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PlaylistManager.extra.TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PlaylistManager.extra.FILENAME);
					// A null filename passes this check, so saving can be asked for with no
					// filename; savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(PlaylistManager.extra.SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					Playlist playlist = null;
					// Only a CANCEL seen before expansion starts stops here; one that arrives
					// during expansion is caught by the expander check below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
							if (this.playlistExpander != null) {
								final String[] filesArray = resources.getStringArray(filesResId);
								final String[] titlesArray = resources.getStringArray(titlesResId);
								final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = this.playlistExpander;
								playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener gets the playlist read at the start of the request;
						// currentPlaylist is replaced with the expanded one only after this call.
						AudioService.onPlaylistExpanded(current);

						// Broadcast expanded Playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PlaylistManager.broadcast.PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PlaylistManager.extra.PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);

						// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}					
			} else if (PlaylistManager.action.SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself; setting it here as well covers requests
				// it rejects at once, which go straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(PlaylistManager.extra.FILENAME));
			}
			// CANCEL is handled in onStartCommand()
		}
	}

}
