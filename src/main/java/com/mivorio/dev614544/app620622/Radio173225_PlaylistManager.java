/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The latest status is kept in a volatile field
 * and is also committed to private shared preferences, so the static isLoading, isExpanding and
 * isBusy checks can read it from any context. The static current playlist ties the actions
 * together: a load replaces it, an expand reads it and swaps in the expanded result, and a save
 * writes it to a file. Cancel intents are handled in onStartCommand on the main thread as they
 * arrive, so they can stop work that is already running or queued.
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

public class Radio173225_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts are built from this prefix, but the EXTRA_ keys spell out their own
	 * different prefix, so receivers must match each key exactly as written.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev614544.app620622.Radio173225.PlaylistManager.";
	/**
	 * Preference file holding only STATUS_KEY; setStatus writes it and getStatus reads it.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev614544.app620622.Radio173225.PlaylistManager";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_KEY = "STATUS";

	/**
	 * The instance's copy of the last status; broadcastError and the not-loaded broadcast read it.
	 * The initial UNKNOWN is never stored until setStatus runs.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives the service instance, which is destroyed and recreated
	 * between batches of intents within the same process.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared in this class; it is checked after a load and
	 * before an expansion.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio173225_PlaylistManager()
	{
		super("Radio173225_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given playlist file,
	 * regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio173225_PlaylistManager.ACTION_LOAD, null, context, Radio173225_PlaylistManager.class);
		intent.putExtra(Radio173225_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, overriding the one-day default used when the
		// extra is absent.
		intent.putExtra(Radio173225_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist stored in the given file.
	 * 
	 * @param maxAgeMillisecs
	 *            0 to ignore age, positive value to reject the data if its
	 *            age exceeds this
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Stored in the field rather than a local so that a cancel intent or onDestroy can mark
		// this loader cancelled during load().
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load() so the time spent loading the file does not add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If load() reports cancellation or an error without throwing, null is returned
				// and the status stays as the caller set it.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long age = now - playlistLoader.timestamp;
					// Example: with the default max age of 86,400,000 ms, a file stamped
					// 90,000,000 ms before now is STALE. A timestamp later than now gives a
					// negative age, which is also STALE. With a max age of 0, no age is rejected.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					}
					else
					{
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works even when no service instance exists; with no stored
	 * entry it returns UNKNOWN. A stored name that matches no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
		{
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	/**
	 * Replaces the playlist that later expand and save intents act on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio173225_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise
	 * success sets SAVED and broadcasts the filename, and an IOException sets ERROR_SAVING. Both
	 * failures send an error broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				boolean saved = false;
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				if (saved)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(Radio173225_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Radio173225_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(Radio173225_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(STATUS_KEY, status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The current status name is always included so receivers can tell which failure occurred. The
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Radio173225_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio173225_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(Radio173225_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(Radio173225_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return Radio173225_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Radio173225_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = Radio173225_PlaylistManager.getStatus(context);
		// EXPANDING counts as loading, so callers waiting for a load also wait through an
		// expansion.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper context)
	{
		PlaylistStatus status = Radio173225_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is not marked cancelled. A load is marked cancelled only when the
		// status is not SAVING.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Intents arrive here one at a time on the worker thread. A cancel has already been
			// acted on in onStartCommand.
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename is reported as ERROR_LOADING without touching any
				// file.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
					// Any of three signals counts as a cancel: the flag, the loader's own state,
					// or an expander cancelled earlier. A playlist that did load is discarded in
					// that case.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// AudioService is told first, then currentPlaylist is set before the
							// broadcast, so receivers of PLAYLIST_LOADED already see the new
							// playlist through getCurrentPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							Radio173225_PlaylistManager.currentPlaylist = playlist;
							Intent broadcast = new Intent();
							broadcast.setAction(Radio173225_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(Radio173225_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Radio173225_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(Radio173225_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
							// load() stopped without throwing.
							broadcast.putExtra(Radio173225_PlaylistManager.EXTRA_STATUS, status.name());
							broadcast.putExtra(Radio173225_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Set before any checks so that isBusy and isLoading report true for the whole
				// expansion.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist != null)
				{
					final String unexpandedPlaylistId = unexpandedPlaylist.id;
					// Missing resource ids default to 0. getStringArray(0) throws
					// Resources.NotFoundException, so callers must supply all four ids.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					// A cancel received before expansion starts ends this intent without building
					// anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else
					{
						if (unexpandedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander starts with the id and name, then receives the
								// other metadata, and expand(...).build() produces the new
								// playlist from the four parallel string arrays.
								playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
								if (playlistExpander != null)
								{
									String[] trackFiles = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.title = unexpandedPlaylist.title;
									playlistExpander.description = unexpandedPlaylist.description;
									playlistExpander.author = unexpandedPlaylist.author;
									playlistExpander.imageUrl = unexpandedPlaylist.imageUrl;
									expandedPlaylist = playlistExpander.expand(trackFiles, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander can be cancelled from the main thread while expand() runs. Its
					// partial result is then dropped and currentPlaylist is left unchanged.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService receives the unexpanded playlist, before
							// currentPlaylist is switched to the expanded one.
							AudioService.onPlaylistExpanded(unexpandedPlaylist);
							if (expandedPlaylist != null)
							{
								Radio173225_PlaylistManager.currentPlaylist = expandedPlaylist;
								Intent broadcast = new Intent();
								broadcast.setAction(Radio173225_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								broadcast.putExtra(Radio173225_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding)
							{
								// Saves to the same filename taken from the intent. The resulting
								// SAVED or ERROR_SAVING status replaces EXPANDED.
								this.savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedPlaylistId);
						}
					}
				}
				else
				{
					// With no current playlist to expand, the error broadcast carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist holds. If it is null, savePlaylist
				// reports ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// nothing to do here, the cancel request is handled in
				// onStartCommand(...)
			}
		}
	}

	/**
	 * Runs on the main thread when each intent is delivered, before it is queued. A cancel sets
	 * the flag, marks the loader and expander cancelled and stops the service. The cancel intent
	 * is still passed to super, so it is also queued and reaches the empty branch in
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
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
}
