/*
 * Background service that loads, expands and saves playlists one request at a time on its worker
 * thread, and reports progress in two ways: a status written to private SharedPreferences, and
 * local broadcasts. onStartCommand runs on the main thread before an intent is queued, so a cancel
 * request can flag the running loader or expander at once. A loaded or expanded playlist goes into
 * a static field that outlives each service instance. Expand and save both read that field, so
 * they need an earlier successful load or a call to setCurrentPlaylist. The static is/readStatus
 * helpers read the stored status so other components can check progress.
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

public class Radio173199_PlaylistManager extends IntentService
{
	// 	Intents sent and received:
	public static final String ACTION_LOAD = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager" + ".action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager" + ".action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager" + ".action.SAVE";
	/**
	 * Unlike the other actions, cancel is acted on in onStartCommand, on the main thread, while
	 * another request may still be running.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager" + ".action.CANCEL";
	// Broadcast intents sent out to indicate the status of a playlist load,
	// expand, save, etc.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager" + ".broadcast.ERROR";
	// Extras used to pass parameters to the playlist manager service
	public static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager" + ".extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager" + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager" + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	/**
	 * Holds a long. When it is absent, onHandleIntent uses 24 hours. A value of 0 or less turns
	 * off the staleness check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	// Extras sent as part of broadcast intents
	public static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager" + ".extra.PLAYLIST_ID";
	/**
	 * Static so the playlist survives after the service stops. Load and expand write it, and
	 * setCurrentPlaylist can replace it. Expand and save read it.
	 */
	private static Playlist currentPlaylist;
	// Status of the playlist manager. Saved in PlaylistManager's private
	// SharedPreferences so it can be queried from other components.
	private static final String STATUS_PREF_KEY = "STATUS";
	private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager";
	// Whether the currently executing PlaylistManager IntentService should
	// continue
	private volatile boolean cancelled;
	// Playlist loader used by the most recent load or save.
	private volatile Playlist.PlaylistLoader playlistLoader;
	// Playlist expander used by the most recent expand.
	private volatile Playlist.PlaylistExpander playlistExpander;
	// Local broadcast manager used to broadcast local broadcasts used to report
	// loading
	// and expansion status.
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the last value given to setStatus. Error and not-loaded broadcasts copy
	 * its name into EXTRA_STATUS, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio173199_PlaylistManager()
	{
		super("Radio173199_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio173199_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only if the loader was neither cancelled nor failed and the file is young
	 * enough, and then sets FRESH. A stale file sets STALE and returns null. A missing file sets
	 * NOT_FOUND and other IO errors set ERROR_LOADING. A cancelled or failed loader returns null
	 * and leaves the status unchanged. Example: with maxAge 86,400,000 and a timestamp 90,000,000
	 * ms before the load began, age exceeds maxAge, so the result is STALE and null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		PlaylistStatus storeStatus;
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load so the age is measured from when loading began.
				final long loadMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					final long age = loadMilliseconds - playlistLoader.timestamp;
					// A negative age means the stored timestamp is ahead of the clock; that is
					// treated as stale too.
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				return playlist;
			}
			catch (final FileNotFoundException fnfe)
			{
				storeStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (final IOException ioe)
			{
				ioe.printStackTrace();
				storeStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(storeStatus);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF_KEY))
		{
			return PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return defaultStatus;
	}

	/**
	 * The ACTION_ and BROADCAST_ names all begin with this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev614544.app620622.Radio173199.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio173199_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
	 * Otherwise the status goes SAVING, then SAVED with a saved broadcast that carries the
	 * filename, or ERROR_SAVING if an IOException occurs. Replacing playlistLoader means cancel
	 * and onDestroy now act on this save.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null)
		{
			return;
		}
		try
		{
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Send out a broadcast to indicate the playlist is now saved.
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (final IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus playlistStatus)
	{
		// The field is set first so a broadcast sent right after reads the new status.
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF_KEY, playlistStatus.name());
				// commit writes synchronously, so readStatus from another component sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Takes EXTRA_STATUS from the status field, so callers call setStatus first. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio173199_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here, and as saving in isSaving, since an expand can end in
		// a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class uses this manager, so it is needed before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is not flagged cancelled while the status is SAVING, so a save that is under
		// way is left to run.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// The cancel intent is still passed to super, which queues it; onHandleIntent then
			// does nothing with it. cancelled is never reset, so any later load or expand handled
			// by this instance is reported as cancelled.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 1000 * 60 = 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 1000 * 60);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after the load so that a load cancelled partway through reports
				// CANCELLED_LOADING and not NOT_LOADED.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null)
				{
					// AudioService hears of the playlist before currentPlaylist is replaced and
					// the loaded broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
					if (playlist != null)
					{
						// Send out a broadcast to indicate the new playlist is ready to go.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio173199_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				// Reached when loadPlaylist returned null. The status is then STALE, NOT_FOUND or
				// ERROR_LOADING, or still LOADING after a failed loader, and receivers tell these
				// apart by EXTRA_STATUS.
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					final String originalPlaylistId = currentPlaylist.id;
					// Each of these extras must carry a string-array resource id. The default 0 is
					// not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag set and a non-empty name. A null name passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(expandedFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander starts from the current playlist's id and title, copies
							// its author, description and image URL, and builds the result from
							// the four parallel resource arrays.
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							if (playlistExpander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.imageUrl = currentPlaylist.imageUrl;
								expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The original id is reported because the expanded playlist may be null after
					// a cancel.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
						return;
					}
					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (expandedPlaylist != null)
						{
							// Send out a broadcast to indicate the new expanded
							// playlist is ready to go.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so a later ACTION_SAVE writes the
							// expanded playlist.
							Radio173199_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on the same worker thread, and its SAVED or ERROR_SAVING
						// status replaces EXPANDED.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, expandedFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist checks for a null playlist or filename after SAVING is already
				// stored.
				savePlaylist(Radio173199_PlaylistManager.currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
