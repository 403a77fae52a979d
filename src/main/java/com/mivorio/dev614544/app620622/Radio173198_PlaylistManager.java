/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is caught on the main thread in onStartCommand. Each step records its
 * progress through setStatus, which writes both the instance field and a SharedPreferences entry,
 * so the static status checks can read it without a service instance. Loading and expanding put
 * their result in the static currentPlaylist, which later expand and save requests read, so
 * without a prior load or setCurrentPlaylist call they find null and report an error. Results go
 * out as local broadcasts carrying the file name, playlist ID or status name.
 */
package com.mivorio.dev614544.app620622;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio173198_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; the same holds for the loader, expander and cancelled fields below.
	 * Error broadcasts copy this field's name, so it must be set before broadcastError is called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset in this class, so once set, any later load or expand handled by this instance
	 * reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and is shared by the accessors below and by
	 * later requests.
	 */
	private static Playlist currentPlaylist;

    public Radio173198_PlaylistManager() {
        super("Radio173198_PlaylistManager");
    }
    
    public static String getActionPrefix() {
		return "com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.";
    }
    
    /**
     * Expand and save requests work on whatever playlist is current when they run, so a value set
     * here is what they use.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Reads the persisted status, so it reflects the last setStatus call of any instance; returns
     * UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for EXPANDING as well as SAVING, matching the same EXPANDING case in isLoading.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

	@Override
	public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
	        if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (loader != null)
	        		loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		
		super.onDestroy();
	}

    /**
     * Sets the max age to zero, which loadPlaylist treats as no age limit; a load intent built
     * elsewhere without this extra gets a one-day limit from the default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.action.LOAD", null, context, Radio173198_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    /**
     * Returns null on cancel, failure, staleness or an I/O error; only the stale, missing-file and
     * I/O cases change the status here, and onHandleIntent decides what to broadcast from the
     * result and the cancel flags.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				
				loader.load(this, filePath);
				if (loader.isCancelled())
					return null;
				else if (loader.isFailed())
					return null;
				else {
					// A max age of zero or less accepts any saved playlist
					long ageMillis = loadTime - loader.timestamp;
					// Example: with the one-day limit of 86,400,000 ms, a file stamped 90,000,000
					// ms before loadTime is STALE; a timestamp later than loadTime gives a
					// negative age and is also STALE.
					if (maxAgeMillis > 0)
						if (ageMillis < 0 || ageMillis > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					Playlist playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					return playlist;
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
    }
    
    /**
     * A null playlist, a null or empty path, or an IOException ends in ERROR_SAVING plus an error
     * broadcast; only a completed save sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filePath) {
		boolean saved = false;
		if (playlist != null && filePath != null && !"".equals(filePath)) {
			// Set before the write starts so onDestroy sees SAVING and leaves the loader alone.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filePath);
				setStatus(PlaylistStatus.SAVED);
		        saved = true;
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filePath);
	            broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filePath, null);
		}
    }
    
    /**
     * Uses commit, which writes synchronously, so getStatus sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
		        editor.putString("STATUS", status.name());
		        editor.commit();
			}
		}
    }
    
    /**
     * The status extra is taken from the field, so callers set the failing status first.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null)
        	intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filePath);
        if (playlistId != null)
        	intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filePath == null || "".equals(filePath)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
					return;
				}

				Playlist playlist = loadPlaylist(filePath, maxAgeMillis);

				// Checked after loading because a cancel can arrive from the main thread at any
				// point during loadPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePath, null);
					return;
				}
				
				if (playlist != null) {
					// The audio service is notified before currentPlaylist changes and before the
					// broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filePath);
						broadcastIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the last status set, such as STALE, NOT_FOUND or ERROR_LOADING from
					// loadPlaylist.
					broadcastIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", filePath);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
			} else if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Resource IDs stay 0 when the matching extras are absent.
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsId = 0;
				int trackTypesId = 0;
				boolean saveAfterExpanding = false;
				String filePath = null;
				Playlist playlist = currentPlaylist;

				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;
					filesResId = intent.getIntExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsId = intent.getIntExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesId = intent.getIntExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filePath = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME");
					// An empty path disables the save; a missing path gives null, which passes
					// this test and then makes savePlaylist report ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filePath) && intent.getBooleanExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								// The four arrays are read from the resource IDs in the intent and
								// passed in this order; build on the returned expander yields the
								// expanded playlist.
								Playlist.PlaylistExpander newExpander = expander.expand(files, titles, descriptions, trackTypes);
								expandedPlaylist = newExpander.build();
							}
						}
					}

					// Rechecked after expansion since a cancel request can reach the expander
					// while expand is running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a receiver calling getCurrentPlaylist sees the new list.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the expanded broadcast, so a save failure is reported
						// separately and does not undo the expansion.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filePath);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist exists to expand, so the error carries neither path nor
					// ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and reports ERROR_SAVING if currentPlaylist is
				// still null.
				setStatus(PlaylistStatus.SAVING);
				String filePath = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filePath);
			} else if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
