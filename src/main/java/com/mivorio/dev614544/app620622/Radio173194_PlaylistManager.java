/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * from a file, expanding the current playlist with string-array resources, and saving it back.
 * Each job records its progress as a PlaylistStatus, both in a field and in private shared
 * preferences, so static helpers such as isLoading can read it from any context. Each job reports
 * its outcome through local broadcasts carrying the file name, the playlist id or the status name.
 * A load or expand stores its result in the static loadedPlaylist, which a later expand or save
 * works from; if nothing has been stored there, those jobs end in an error broadcast. Cancel
 * intents are caught in onStartCommand on the main thread and set volatile markers that the worker
 * checks after its long steps.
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

public class Radio173194_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev614544.app620622.Radio173194.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	/**
	 * Broadcasts go out through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	/**
	 * This preference file holds only the STATUS key, which setStatus writes and readStatus reads.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev614544.app620622.Radio173194.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String STATUS = "STATUS";
	
	/**
	 * This is the last status set by this instance, and the error and not-loaded broadcasts send
	 * its name. It is volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * A cancel intent sets this on the main thread and the worker thread reads it. Nothing in this
	 * class sets it back to false, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * A new loader or expander replaces the old one for each job, so onStartCommand and onDestroy
	 * can cancel whichever one is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * It is static so the latest loaded or expanded playlist outlives the service instance, which
	 * IntentService stops once its queue is empty.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
			
	/**
	 * Builds a load request with a maximum age of 0, so the saved file is accepted however old it
	 * is.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio173194_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	public Radio173194_PlaylistManager()
	{
		// This name is given to the IntentService worker thread.
		super("Radio173194_PlaylistManager");
	}

	/**
	 * Dispatches on the action on the worker thread. Intents are handled one after another, so a
	 * save queued after a load sees the playlist that the load stored.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which
				// is one day. Intents from createLoadIntent carry 0, so staleness is not checked
				// for them.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				
				if (fileName != null && !"".equals(fileName))
				{
					final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					
					// A cancel can arrive while loadPlaylist runs, and any of these three markers
					// discards the result, even a playlist that loaded fully.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (playlist != null)
						{
							// AudioService is told about the playlist before the broadcast goes
							// out and before loadedPlaylist is replaced.
							AudioService.onPlaylistLoaded(playlist);
							
							if (playlist != null)
							{
								final Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								loadedPlaylist = playlist;
								
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							// This is reached when the file was stale, missing or unreadable, or
							// the loader reported failure. EXTRA_STATUS then carries STALE,
							// NOT_FOUND or ERROR_LOADING, or still LOADING when the loader failed
							// without throwing.
							final Intent broadcastIntent = new Intent();
							
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expandedPlaylist = null;
				// The base is read once, so the whole expansion works from one playlist even if
				// loadedPlaylist is replaced meanwhile.
				final Playlist basePlaylist = loadedPlaylist;
				
				String playlistId = null;
				
				if (basePlaylist != null)
				{
					playlistId = basePlaylist.id;
					
					// Each resource id defaults to 0 when its extra is absent, and each must name
					// a string array that getStringArray can load.
					final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name gives null here, which passes the empty-string test, so
					// savePlaylist later rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Only the flag is checked before the expansion starts, and this path returns
					// without touching loadedPlaylist.
					if (cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources resources = this.getResources();
						
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							
							if (expander != null)
							{
								final String[] playlistFiles = resources.getStringArray(playlistFilesResId);
								final String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
								final String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
								final String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
								
								// Title, description and image URL are copied from the base, while
								// the id and name go in through the constructor.
								expander.title = basePlaylist.title;
								
								expander.description = basePlaylist.description;
								expander.imageUrl = basePlaylist.imageUrl;
								
								expandedPlaylist = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					
					// A cancel arriving during expand is checked only after build, so a late
					// cancel discards a finished expansion.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the base playlist before loadedPlaylist is
							// switched to the expanded one.
							AudioService.onPlaylistExpanded(basePlaylist);
							
							if (expandedPlaylist != null)
							{
								final Intent broadcastIntent = new Intent();
								
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces the base, so a following save
								// writes the expanded form.
								loadedPlaylist = expandedPlaylist;
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving starts only after the expanded broadcast has been sent, so
							// receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							if (saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// With no base playlist, the error broadcast carries neither a file name nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever loadedPlaylist holds at this moment; a null playlist ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, which is how a cancel reaches a
	 * job already running on the worker. The cancel intent is still passed to super and later
	 * reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				// The loader is flagged through its state field and the expander through cancel();
				// either may be null when no job has created one.
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
					
				if (expander != null)
					expander.cancel();
				
				// stopSelf with no id stops the service even while intents are still queued, which
				// leads to onDestroy.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The manager is obtained here because onCreate runs before any onHandleIntent, and every
		// broadcast needs it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so an in-progress write is not marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Gives other components the playlist last loaded, expanded or set; it is null until one is
	 * stored.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a service instance and
	 * reflects the last status any instance committed.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
		
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
		
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds a new loader on each call. It returns a playlist only when the file loads, the load
	 * was neither cancelled nor failed, and the file is within the maximum age; every other path
	 * returns null, with the status saying why.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
	{
		Playlist result = null;
		
		this.loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
			try
			{
				// The current time is taken before the load, so time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				
				loader.load(this, fileName);
				
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// For example, a maximum age of 86,400,000 with a timestamp 90,000,000 ms
					// before now gives STALE and null. A timestamp in the future makes the age
					// negative, which also counts as stale.
					final long age = now - loader.timestamp;
					
					// A non-positive maximum age means the saved playlist never goes stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fne)
			{
				// A missing file is reported as NOT_FOUND. This catch comes before the IOException
				// one because FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Rejects a null playlist or a null or empty name with ERROR_SAVING. Otherwise it wraps the
	 * playlist in a new loader, writes it, and broadcasts PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist newPlaylist, final String fileName)
	{
		if (newPlaylist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onStartCommand and onDestroy reach this save.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, fileName);
					// SAVED is set only after save returns; an IOException leads to ERROR_SAVING
					// instead.
					setStatus(PlaylistStatus.SAVED);
					
					final Intent broadcastIntent = new Intent();
					
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever committed; otherwise the stored constant name is
	 * mapped back with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		SharedPreferences sharedPreferences;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(STATUS))
			{
				result = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
			
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS, status.name());
				// commit writes synchronously, so by the time a broadcast goes out, readStatus in
				// a receiver sees this status.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Every failure or cancel path ends here. EXTRA_STATUS is always present, while the file name
	 * and id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		
		if (fileName != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
