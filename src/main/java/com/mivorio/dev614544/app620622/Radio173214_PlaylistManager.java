/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file through
 * Playlist.PlaylistLoader. EXPAND builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Results go out as
 * local broadcasts carrying a filename, a playlist id or a status name. A successful load or
 * expand also notifies AudioService and replaces the static currentPlaylist, which later EXPAND
 * and SAVE requests read. Progress is kept as a PlaylistStatus in a field and in shared
 * preferences, and a CANCEL intent sets, on the main thread, flags that the worker checks once the
 * loader or expander returns.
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

public class Radio173214_PlaylistManager extends IntentService 
{
    /**
     * Shared prefix of the action and broadcast names; getActionPrefix returns it with a trailing
     * dot appended.
     */
    private static final String action_prefix = "com.mivorio.dev614544.app620622.Radio173214.PlaylistManager";

	/**
	 * Actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
	 */
	private static final String action_LOAD = action_prefix + ".action.LOAD";
	private static final String action_EXPAND = action_prefix + ".action.EXPAND";
	private static final String action_SAVE = action_prefix + ".action.SAVE";
	private static final String action_CANCEL = action_prefix + ".action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
	 * them.
	 */
	private static final String broadcast_PLAYLIST_LOADED = action_prefix + ".broadcast.PLAYLIST_LOADED";
	private static final String broadcast_PLAYLIST_NOT_LOADED = action_prefix + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcast_PLAYLIST_EXPANDED = action_prefix + ".broadcast.PLAYLIST_EXPANDED";
	private static final String broadcast_PLAYLIST_SAVED = action_prefix + ".broadcast.PLAYLIST_SAVED";
	private static final String broadcast_ERROR = action_prefix + ".broadcast.ERROR";

	/**
	 * Extra keys used on incoming intents and on outgoing broadcasts; STATUS carries a
	 * PlaylistStatus constant name.
	 */
	private static final String extra_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
	private static final String extra_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extra_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String extra_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
	private static final String extra_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extra_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extra_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extra_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
	private static final String extra_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences file holding the last status, written by setStatus and read by getStatus.
	 */
	private static final String shared_prefs_TAG = "com.mivorio.dev614544.app620622.Radio173214.PlaylistManager";

	private static final String shared_prefs_KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives single intents and service instances in the process; set by a
	 * successful LOAD or EXPAND or by setCurrentPlaylist, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Builds an explicit LOAD intent for this service. The max age is put as 0, which makes
	 * loadPlaylist skip the age check, so the one-day default in onHandleIntent applies only when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) 
    {
		Intent intent = new Intent(action_LOAD, null, context, Radio173214_PlaylistManager.class);
		intent.putExtra(extra_FILENAME, filename);
		long maxAgeMillis = 0;
		intent.putExtra(extra_MAX_AGE_MILLISECS, maxAgeMillis);

		return intent;
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read or change
	 * these while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false; 
	/**
	 * Last value passed to setStatus; sent in NOT_LOADED and ERROR broadcasts and checked by
	 * onDestroy so that a running save is not cancelled.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio173214_PlaylistManager() 
    {
		// The name is given to the IntentService worker thread.
		super("Radio173214_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
    {
        if(intent != null)
        {
            String action = intent.getAction();

            if (action_LOAD.equals(action)) 
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(extra_FILENAME);

                // A missing extra means 86400000 ms, one day; a value of 0 or less turns the age
                // check off.
                long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename fails at once; broadcastError leaves out the filename
                // extra when it is null.
                if ((filename==null) || ("".equals(filename))) 
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else
                {
                    // Blocks until the loader returns. If the loader reports cancelled or failed
                    // without throwing, no status is set here and it stays LOADING.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Check if user has requested this action to be aborted
                    if (cancelled || 
                       (loader != null && loader.isCancelled()) || 
                       (expander != null && expander.isCancelled()))
                    {
                        // Cancellation wins over any result, so a playlist loaded just before
                        // CANCEL is dropped and currentPlaylist keeps its old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // AudioService is told first, then currentPlaylist is replaced and
                                // receivers get the filename and the new playlist id.
                                AudioService.onPlaylistLoaded(playlist);
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(broadcast_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(extra_FILENAME, filename);
                                playlistLoadedIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else
                        {
                            // No playlist was loaded; the status tells why
                            Intent playlistNotLoadedIntent = new Intent();
                            // The status says why nothing was loaded, e.g. STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader was cancelled or failed
                            // without an exception.
                            playlistNotLoadedIntent.setAction(broadcast_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(extra_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(extra_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            }
            else if (action_EXPAND.equals(action)) 
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the rest of this branch works on one reference even
                // if setCurrentPlaylist changes the static field meanwhile.
                Playlist sourcePlaylist = currentPlaylist;

                if(sourcePlaylist == null)
                {
                    // Nothing has been loaded yet, so the error broadcast carries neither a
                    // filename nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String sourcePlaylistId = sourcePlaylist.id;

                    // Each id names a string array read in expandPlaylist; each defaults to 0 when
                    // its extra is absent.
                    final int filesResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(extra_FILENAME);
                    // Trace for a null filename with the flag true: !"".equals(null) is true, so
                    // savePlaylist is called with null, rejects it and reports ERROR_SAVING.
                    final boolean saveToFileAfterExpand = !"".equals(filename) && 
                            intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist;
                    // Sampled once so the checks before and after expanding agree; a CANCEL that
                    // arrives during expansion shows up instead through expander.isCancelled(),
                    // because onStartCommand calls expander.cancel().
                    final boolean cancelledBeforeExpand = cancelled;
                    if (cancelledBeforeExpand)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                    }
                    else
                    {
                        expandedPlaylist = sourcePlaylist == null ? 
                                    null : 
                                    expandPlaylist(
                                        filesResId,
                                        titlesResId, 
                                        descriptionsResId, 
                                        trackTypesResId, 
                                        sourcePlaylist);
                    }

                    // Check if user has requested this action to be aborted
                    if (cancelledBeforeExpand)
                    {
                        // Already reported as CANCELLED_EXPANDING above
                    }
                    else if (this.expander != null && this.expander.isCancelled())
                    {
                        // The expander was cancelled while it ran, so its result is dropped and
                        // currentPlaylist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            // AudioService receives the source playlist, while currentPlaylist and
                            // the broadcast take the expanded one.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sourcePlaylist);

                            if (expandedPlaylist != null)
                            {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(broadcast_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                playlistExpandedIntent.putExtra(extra_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }

                            // Runs after the EXPANDED broadcast, so receivers get EXPANDED first
                            // and then SAVED or ERROR, and the stored status moves on through
                            // SAVING.
                            if (saveToFileAfterExpand)
                                savePlaylist(expandedPlaylist, filename);
                        }
                        else
                        {
                            // A null result from expandPlaylist counts as an expansion error.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                }
            }
            else if (action_SAVE.equals(action)) 
            {
                // SAVING is set before savePlaylist, so onDestroy will not mark the loader
                // cancelled; a null currentPlaylist or an empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist sourcePlaylist = currentPlaylist;
                final String saveFile = intent.getStringExtra(extra_FILENAME);

                savePlaylist(
                        sourcePlaylist, 
                        saveFile);
            }
            else if (action_CANCEL.equals(action)) 
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

	@Override
	public void onCreate() 
    {
		super.onCreate();
		// Created before any intent is handled, because onHandleIntent, savePlaylist and
		// broadcastError all send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
    {
		// Runs on the main thread as soon as CANCEL arrives, even while an earlier intent is still
		// running on the worker. It sets the flag, cancels any loader or expander and asks the
		// service to stop. The intent still goes to super, so onHandleIntent receives CANCEL and
		// does nothing with it.
		if (intent != null && action_CANCEL.equals(intent.getAction())) 
        {
			cancelled = true;
			if (loader != null) 
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			if (expander != null) 
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() 
    {
		// Unless the last status is SAVING, a loader that is still loading or saving is marked
		// cancelled; a running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) 
        {
			if (loader != null) 
            {
				if (loader.isLoading() || loader.isSaving()) 
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}
		if (expander != null) 
        {
			if (expander.isRunning() || expander.isPending()) 
				expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns the parsed playlist only if loading succeeds and, when maxAgeMillis > 0, the file
	 * timestamp is within that age; otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) 
    {
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it from the main thread.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) 
        {
			try 
            {
				// now is taken before loading, so time spent reading the file does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() ||
						loader.isFailed()) 
                {
					// Loading was cancelled or failed
				} 
                else 
                {
					final long ageMillis = now - loader.timestamp;

					if (maxAgeMillis > 0) 
                    {
						// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
						// now, ageMillis is 90000000 and the result is STALE. A timestamp in the
						// future gives a negative age and is STALE too.
						if (ageMillis < 0 || ageMillis > maxAgeMillis) 
                        {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}

					playlist = loader.toPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
				}
			} 
            catch (final FileNotFoundException e) 
            {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// before the general one for NOT_FOUND to be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
            catch (final IOException e) 
            {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Reads the status that setStatus stored, so any component with a context can query it while
	 * the service is not running; it is UNKNOWN if nothing was stored. valueOf throws
	 * IllegalArgumentException for a stored name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = contextWrapper.getSharedPreferences(shared_prefs_TAG, MODE_PRIVATE);
		if(prefs != null && prefs.contains(shared_prefs_KEY_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(shared_prefs_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	public static String getActionPrefix()
	{
		return action_prefix + ".";
	}
	
	/**
	 * Replaces the playlist that EXPAND and SAVE read without loading a file.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously on the calling thread, so a getStatus call made after this
	 * returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) 
    {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(shared_prefs_TAG, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString(shared_prefs_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * This and the next two helpers read the stored status rather than the live field, so they
	 * work from any ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates a new expander named after the base playlist's id and name and keeps it in the field
	 * so it can be cancelled from the main thread. It then passes the four string arrays to the
	 * expander and builds the result. Returns null if getResources() gives null.
	 */
	private Playlist expandPlaylist(
							final int filesResId,
							final int titlesResId, 
							final int descriptionsResId, 
							final int trackTypesResId, 
	        				final Playlist basePlaylist) 
    {
		Playlist expandedPlaylist = null;

		Resources resources = getResources();

		final String targetPlaylistId = basePlaylist.id;
		final String targetPlaylistName = basePlaylist.name;

		if (resources != null) 
        {
			expander = new Playlist.PlaylistExpander(targetPlaylistId, targetPlaylistName);

			if (expander != null) 
            {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
			}
		}

		return expandedPlaylist;
	}
	
	/**
	 * Writes through a new PlaylistLoader that wraps the playlist. On success it sets SAVED and
	 * broadcasts the filename. A null playlist, a null or empty file or an IOException sets
	 * ERROR_SAVING and sends an error broadcast instead.
	 */
	private void savePlaylist(final Playlist playlist, final String targetFile) 
    {
		boolean saved = false;

		if (playlist != null && targetFile != null && !"".equals(targetFile)) 
        {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a CANCEL or onDestroy that comes later acts on this
			// save.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try 
            {
				loader.save(this, targetFile);
				setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(broadcast_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(extra_FILENAME, targetFile);
                broadcastManager.sendBroadcast(playlistSavedIntent);

				saved = true;
			} 
            catch (final IOException e) 
            {
				e.printStackTrace();
			}
		}

		if (!saved) 
        {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFile, null);
		}
    }

	/**
	 * Sends the current status name plus whichever of filename and playlist id is non-null;
	 * receivers tell failures apart by the status, e.g. CANCELLED_LOADING versus ERROR_LOADING.
	 */
	private void broadcastError(String filename, String expandedPlaylistId) 
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(broadcast_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(extra_STATUS, status.name());
        if(filename != null)
        	errorIntent.putExtra(extra_FILENAME, filename);  
        if(expandedPlaylistId != null)
        	errorIntent.putExtra(extra_PLAYLIST_ID, expandedPlaylistId);
        broadcastManager.sendBroadcast(errorIntent);

    }

	static Playlist getCurrentPlaylist() 
    {
		return currentPlaylist;
	}
}
