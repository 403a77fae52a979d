/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * choosing the work from each Intent's action. Each step records a PlaylistStatus in shared
 * preferences through setStatus and then reports the outcome with a local broadcast, so the static
 * status helpers can answer from any context. A successful load or expand replaces the static
 * current playlist, and later expand and save requests read it. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it sets volatile flags that the worker checks after
 * each long step.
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

import com.mivorio.dev614544.app620622.Playlist.PlaylistExpander;
import com.mivorio.dev614544.app620622.Playlist.PlaylistLoader;
import com.mivorio.dev614544.app620622.Playlist.PlaylistLoader.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio173232_PlaylistManager extends IntentService
{
	/**
	 * Every action name and broadcast name is built from this base, and it is also the preferences
	 * file name.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev614544.app620622.Radio173232.PlaylistManager";
	public static String getActionPrefix() { return ACTION_BASE + "."; }

	// extras use a prefix without the station part
	private static final String EXTRA_PREFIX = "com.mivorio.dev614544.app620622.PlaylistManager.";

	/**
	 * getStatus and setStatus both use this preferences file, so the static helpers see the status
	 * that the worker writes.
	 */
	public static final String PREFS_KEY = ACTION_BASE;
	public static final String PREFS_KEY_STATUS = "STATUS";

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public static final String BROADCAST = getActionPrefix() + "broadcast";
	public static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Age limit for a LOAD. A missing extra means one day, and 0 turns the check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/**
	 * Read only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * onStartCommand and onDestroy write these fields on the main thread while the worker thread
	 * reads them, so they are volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistLoader playlistFile = null;
	private volatile PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Shared by every instance of the service. It is set after a successful load or expand, or by
	 * setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_KEY_STATUS))
			{
				String statusText = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusText);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio173232_PlaylistManager()
	{
		super("Radio173232_PlaylistManager");
	}

	/**
	 * Assigned in onCreate. Every broadcast goes through it, so no request can be handled before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running load is marked cancelled, but a save in progress is left to finish.
		if (playlistFile != null && status != PlaylistStatus.SAVING)
		{
			if (playlistFile.isLoading() || playlistFile.isSaving())
				playlistFile.state = PlaylistFileState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * A max age of 0 skips the staleness test in loadPlaylist, so a saved file of any age is
	 * accepted.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173232_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * commit writes synchronously, so the new status is stored before the caller sends its
	 * broadcast, and a receiver that calls getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null if the file is stale, missing or unreadable, and status records which. If the
	 * load ends cancelled or failed, null comes back and status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds)
	{
		Playlist playlist = null;
		playlistFile = new PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading so that the load's own duration does not count
				// toward the file's age.
				long currentTime = System.currentTimeMillis();
				playlistFile.load(Radio173232_PlaylistManager.this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed())
					return null;

				long age = currentTime - playlistFile.timestamp;
				// Example with the one-day default of 86,400,000 ms: a file saved two days ago has
				// an age of 172,800,000 and is STALE. A timestamp in the future gives a negative
				// age and is also STALE.
				if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds))
				{
					// playlist is too stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is recorded only once the file is within the age limit and has been
				// converted.
				playlist = playlistFile.toPlaylist(Radio173232_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
			}
			catch (FileNotFoundException ex)
			{
				// FileNotFoundException is caught before the broader IOException, so a missing
				// file is reported apart from a read error.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast before any file is touched.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new PlaylistLoader(playlist);
		if (playlistFile != null)
		{
			try
			{
				// SAVED is stored and PLAYLIST_SAVED is sent only when save returns without an
				// exception.
				playlistFile.save(Radio173232_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status extra carries the current status name, so one ERROR broadcast covers cancelled
	 * and failed loads, expands and saves. A null filename or id is simply left out.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so that isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// maximum time that loaded playlist is considered current
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING, and the loader is
				// never created.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// Checked after the load: a cancel received during the load wins even if a
				// playlist was read, and the request is reported as CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					// AudioService is told about the new playlist before currentPlaylist is
					// replaced and LOADED is sent. The status stays FRESH, as set by loadPlaylist.
					AudioService.onPlaylistLoaded(playlist);
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
					// load failed without raising an exception.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}

			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPAND works on the static current playlist, so a load must have succeeded
				// first; otherwise ERROR_EXPANDING is reported.
				setStatus(PlaylistStatus.EXPANDING);

				boolean shouldSave = false;

				Playlist playlist = currentPlaylist;

				String playlistId = null;
				if (playlist != null)
					playlistId = playlist.id;
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Each array ID defaults to 0 when the extra is missing, and getStringArray cannot
				// resolve ID 0, so callers must supply all four.
				int filesArrayRid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesArrayRid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsArrayRid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesArrayRid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				Resources resources = null;

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes this test, so a save can be requested with no name;
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
					shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


				Playlist expandedPlaylist = null;

				// A cancel received before expansion starts ends the request without building
				// anything. The flag is never cleared during this service instance, so any later
				// EXPAND it handles also stops here.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					// expand the playlist
					resources = getResources();
					if (resources != null)
					{
						expander = new PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String[] files = resources.getStringArray(filesArrayRid);
							String[] titles = resources.getStringArray(titlesArrayRid);
							String[] descriptions = resources.getStringArray(descriptionsArrayRid);
							String[] trackTypes = resources.getStringArray(typesArrayRid);

							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// An expander cancelled by onStartCommand or onDestroy during expansion is
				// reported as CANCELLED_EXPANDING, even if a playlist was built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);

					return;
				}

				if (expandedPlaylist != null)
				{
					// EXPANDED is stored, then the expanded playlist becomes current and is
					// broadcast, then the optional save runs and moves the status on to SAVING and
					// then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);

					if (expandedPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					if (shouldSave)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE writes whatever playlist is current. A null current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Playlist loading and expanding cancellation is triggered within onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread while the worker may be busy, so the cancel takes effect
		// without waiting in the queue. The intent is still passed to super and later reaches
		// onHandleIntent, which does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistFile != null)
			{
				playlistFile.state = PlaylistFileState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// stopSelf ends the service, and onDestroy then cancels the loader and the expander
			// again if they are still active.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
