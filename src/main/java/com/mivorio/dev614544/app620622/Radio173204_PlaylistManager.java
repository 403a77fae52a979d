/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a saved playlist file
 * and accepts it only if it is young enough, an expand intent rebuilds the current playlist from
 * four string-array resources, and a save intent writes the current playlist to a file. Load and
 * expand pass their result to AudioService, then publish it as a local broadcast; save,
 * cancellation and failures are broadcast too. The static currentPlaylist carries a loaded or
 * expanded playlist into later expand and save requests. Every status change is committed to
 * private SharedPreferences, which the static is... helpers read without a service instance.
 * Cancel intents are caught on the main thread and flag the running loader or expander.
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

public class Radio173204_PlaylistManager extends IntentService
{
	private static final String ACTION_CANCEL_LOAD = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager.action.SAVE";
	/**
	 * Only the loaded and expanded broadcasts and the filename and playlist-id extras are
	 * package-visible; the other action, broadcast and extra names are private to this class.
	 */
	static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.PLAYLIST_ID";
	private static final String STATUS_KEY = "STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PREFS = "com.mivorio.dev614544.app620622.Radio173204.PlaylistManager";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms. It applies when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS, and it fits in an int, so the int multiplication does not overflow.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Static, so it outlives each intent and each service instance in the process; load and expand
	 * replace it before broadcasting, and expand and save read it as their input.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The fields below are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Radio173204_PlaylistManager()
	{
		super(Radio173204_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio173204_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the saved file however old it is, unlike the
		// one-day default used when the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// now is taken before the load, so age is measured from when the load started.
				// With the default 86,400,000, a file stamped two hours earlier gives age
				// 7,200,000, which is in range, so the playlist is built and status becomes FRESH;
				// a timestamp later than now gives a negative age and STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
				{
					// A cancelled or failed load returns null without setting a status here;
					// onHandleIntent then chooses between CANCELLED_LOADING and a
					// PLAYLIST_NOT_LOADED broadcast.
					return null;
				}
				long age = now - loader.timestamp;
				// a non-positive max age accepts the saved playlist regardless of its age
				if (maxAgeMillisecs <= 0 || age >= 0 && age <= maxAgeMillisecs)
				{
					playlist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
				else
				{
					// A stale or missing file yields no playlist, so onHandleIntent broadcasts
					// PLAYLIST_NOT_LOADED carrying STALE or NOT_FOUND rather than an error
					// broadcast.
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException ex)
			{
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// A cancel is handled here on the main thread because onHandleIntent takes intents one
			// at a time, so a queued cancel would only be seen after the load or expand it
			// targets. onHandleIntent checks the cancelled flag and isCancelled() after each step.
			if (ACTION_CANCEL_LOAD.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		// Every intent, a cancel included, is still passed on so IntentService queues it;
		// onHandleIntent matches no branch for a cancel action.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// While SAVING the loader is left alone, so a save in progress is not marked cancelled;
		// otherwise a loader still loading or saving is cancelled. A running or pending expander
		// is cancelled whatever the status.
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

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		// These checks read the persisted status, so they work from any component and report the
		// last status written even when no service instance exists.
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				// An absent key gives UNKNOWN; a present value is an enum name written by
				// setStatus.
				currentStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return currentStatus;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written first so isLoadingOrExpanding reports true for the whole
				// load; an empty or missing filename overwrites it at once with ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename))
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can come from the cancel intent's flag or from the loader or
					// expander being marked cancelled, so all three are checked; a cancelled load
					// ends in an error broadcast with CANCELLED_LOADING even if a playlist was
					// built.
					boolean wasCancelled = cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled();
					if (wasCancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else 
					{
						if (playlist != null)
						{
							// AudioService is told before PLAYLIST_LOADED is broadcast, and only
							// when the load was not cancelled.
							AudioService.onPlaylistLoaded(playlist);
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before sending, so a receiver
								// calling getCurrentPlaylist sees the playlist named by
								// EXTRA_PLAYLIST_ID.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// EXTRA_STATUS holds whatever loadPlaylist left, for example STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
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
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared currentPlaylist; with none set the request ends
				// in ERROR_EXPANDING and an error broadcast without filename or id.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					Playlist result = null;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs EXTRA_SAVE_AFTER_EXPANDING true and a filename other than the
					// empty string; a null filename passes this test, and savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else
					{
						if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// The expander starts from the current playlist's id and title and
								// copies its author and image URL; the arrays named by the
								// intent's four resource ids are what expand builds from.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									result = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander takes precedence over a built result, so a late cancel
					// reports CANCELLED_EXPANDING and leaves currentPlaylist unchanged.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (result != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in loading, and before the
							// optional save, which writes this expanded result.
							currentPlaylist = result;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							savePlaylist(result, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename and an IOException from save all reach the
		// shared ERROR_SAVING tail; success returns early to skip it.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so onDestroy and a cancel intent act on this saving
			// loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field feeds EXTRA_STATUS in broadcasts; commit() writes synchronously, so readStatus
		// sees the new value as soon as this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so setStatus has to be called before this for the broadcast
		// to say why the request ended.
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
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	public static String getPrefix()
	{
		// Callers get the preference file name followed by a dot.
		return PREFS + ".";
	}
}
