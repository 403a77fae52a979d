/*
 * Plays tracks of the playlist it holds, taking commands both as start intents (onStartCommand)
 * and as direct calls from bound screens. Each track starts in play, which drops any old
 * MediaPlayer, moves the playlist's current index and prepares a new player from an asset, a
 * cached download or the network; onPrepared starts it, onCompletion advances the playlist and
 * onError stops. Every state change goes through setState, which mirrors the state into the
 * playlist, broadcasts it locally and refreshes the notification. A PLAY for a playlist the
 * service does not hold is parked in pendingPlaylistId until a manager reports that playlist
 * through the static hooks.
 */
package com.mivorio.dev614544.app620622;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer, in the background and with a media notification
 * that reopens the playlist's screen. Screens bind to it, drive it with the play, pause, stop,
 * previous and next actions, and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Broadcast by name() in EXTRA_STATE, so renaming a constant changes the string receivers get.
	 */
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	private static final String PREFIX = "com.mivorio.dev614544.app620622.";
	public static final String ACTION_START = PREFIX + "audio.action.START";
	public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	/**
	 * Read from a PLAY request and echoed in every state broadcast.
	 */
	public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	/**
	 * A PendingIntent that a PLAY request carries, sent when the request names a playlist the
	 * service does not hold.
	 */
	public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	public static final String EXTRA_STATE = PREFIX + "extra.STATE";
	public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * NOTIFICATION_ID is shared by startForeground and notify, so each refresh replaces the
	 * foreground notification instead of adding one.
	 */
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the playlist managers' hooks. */
	private static AudioService instance;
	/**
	 * The static hooks post here, so pendingPlaylistId and playlist are only touched on the main
	 * thread, where onStartCommand also runs.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The player type of the screen that drives the service; screens set 3. */
	public int playerType;

	private Playlist playlist;
	/** The track the player holds, null while stopped. */
	private AudioItem playingItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	private boolean streaming;
	private boolean autoStart;
	/**
	 * Set by waitForPlaylist; pendingIndex -1 means play the loaded playlist's own current index.
	 */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcaster;

	/**
	 * Called by a playlist manager when it has loaded a playlist file. A play request that waited
	 * for that playlist now plays it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && loaded != null && loaded.id != null
						&& loaded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
					service.playlist = loaded;
					// Example: pendingIndex -1 and a loaded playlist whose current index is -1
					// play entry 0.
					service.play(service.pendingIndex != -1 ? service.pendingIndex : Math.max(loaded.getCurrentIndex(), 0));
				}
			}
		});
	}

	/**
	 * Called by a playlist manager when it has expanded the playlist again. A play request that
	 * waited for it is dropped, since its track index named an entry of the list before expansion.
	 */
	public static void onPlaylistExpanded(final Playlist unexpanded) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && unexpanded != null && unexpanded.id != null
						&& unexpanded.id.equals(service.pendingPlaylistId)) {
					service.pendingPlaylistId = null;
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcaster = LocalBroadcastManager.getInstance(this);
		// Android 8.0 and later show no notification without a channel, and startForeground needs
		// one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY naming another playlist waits for it. Otherwise a paused player resumes when
			// the asked track (the current one for index -1) is the one it holds, any other case
			// restarts playback at that index, and with no playlist the request is dropped.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				waitForPlaylist(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
						(PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
			} else if (state == PlaybackState.Paused
					&& playingItem.matches(index == -1 ? playlist.getCurrentItem() : playlist.getItem(index))) {
				resume();
			} else if (playlist != null) {
				play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// Only when advance reports a move does the new current index play; otherwise playback
			// carries on untouched.
			if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		// The system does not recreate the service after killing it, so playback never resumes on
		// its own.
		return START_NOT_STICKY;
	}

	/** Plays the track once its playlist is loaded; the load intent asks the playlist's manager. */
	private void waitForPlaylist(String playlistId, int index, String title, PendingIntent loadIntent) {
		// Without a load intent the request still waits for onPlaylistLoaded; a cancelled intent
		// clears the wait and broadcasts the error.
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		if (title != null) {
			setNowPlayingText(title);
		}
		if (loadIntent != null) {
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				pendingPlaylistId = null;
				sendError(e.toString());
			}
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Hands the service a playlist; with auto start on, a stopped service starts playing it. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Only a stopped service auto-starts; a track that is preparing, playing or paused keeps
		// going while the held playlist is replaced.
		if (autoStart && playlist != null && state == PlaybackState.Stopped) {
			play(Math.max(playlist.getCurrentIndex(), 0));
		}
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while a track is loaded: preparing, playing or paused. */
	public boolean isActive() {
		return playingItem != null;
	}

	/** True while the current track comes over the network rather than from a file. */
	public boolean isStreaming() {
		// streaming keeps its last value after a stop, so the state check is what makes this false
		// then.
		return streaming && state != PlaybackState.Stopped;
	}

	/** The track being played, or null while stopped. */
	public AudioItem getCurrentItem() {
		return playingItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The position in the current track in milliseconds, or -1 when there is none. */
	public int getPosition() {
		// Preparing reports -1 as well, since no position is known before onPrepared.
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			return player.getCurrentPosition();
		}
		return -1;
	}

	/** Goes back to the start of the current track. */
	public void resetPosition() {
		if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
			player.seekTo(0);
			// Broadcast so receivers can redraw the position after the jump to 0.
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_SEEK_POSITION, 0);
			broadcaster.sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Stored in the playlist object itself, so the mode goes with that playlist and is
			// ignored while none is held.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * releasePlayer runs first, so getCurrentItem and the listeners never see the old track; a
	 * null item at the index stops the service instead.
	 */
	private void play(int index) {
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getCurrentItem();
		if (item == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		playingItem = item;
		broadcaster.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			streaming = false;
			// Example: folder "radio" and URI "a.mp3" open asset "radio/a.mp3"; an empty folder
			// opens "a.mp3".
			if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor fd = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				// A download the shared audio cache keeps is played from its file.
				AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
				// The cached file is used only when the "audio_cache.dat" map is registered, marks
				// the URI cached and the file exists; otherwise the URI is streamed and streaming
				// is set.
				String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getFilePath(item.uri) : "";
				if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
					player.setDataSource(cachedPath);
				} else {
					streaming = true;
					player.setDataSource(item.uri);
				}
			}
			// Preparing is set before startForeground so the notification is built ongoing; any
			// failure setting the source releases the player, stops and broadcasts the message, or
			// the exception's text when it has none.
			setState(PlaybackState.Preparing);
			startForeground(NOTIFICATION_ID, buildNotification());
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(PlaybackState.Stopped);
			sendError(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	private void resume() {
		// Reached only from PLAY while Paused, when the player is still held.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void pause() {
		// A pause while preparing is ignored, and the track starts once onPrepared runs.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// setState skips the notify for Stopped, so removing the notification here is not undone
		// by a refresh.
		stopForeground(true);
	}

	private void releasePlayer() {
		// playingItem is cleared even when no player exists, which is what makes isActive false
		// after a stop.
		playingItem = null;
		if (player != null) {
			player.reset();
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC advance decides what follows a finished track; when it reports no move, the
		// service stops.
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Sent after the stop, so that the screens' Stopped handling does not blank the message.
		String message = getString(R.string.unable_to_play, playingItem != null ? playingItem.uri : "", what, extra);
		stop();
		sendError(message);
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	private void setState(PlaybackState newState) {
		// The playlist's playerState is kept in step so holders of the playlist see the same
		// state.
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcaster.sendBroadcast(intent);
		// Paused and the other states re-post the notification so its button flips between play
		// and pause.
		if (newState != PlaybackState.Stopped) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
		}
	}

	private void setNowPlayingText(String text) {
		// The notification is not refreshed here; the next setState picks up the text, which play
		// sets before Preparing.
		nowPlayingText = text;
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcaster.sendBroadcast(intent);
	}

	private void sendError(String message) {
		Intent intent = new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcaster.sendBroadcast(intent);
	}

	/** The media notification: the track, pause or play, stop, and a tap reopens the screen. */
	private android.app.Notification buildNotification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(nowPlayingText)
				.setContentText(getString(R.string.app_name))
				.setOngoing(state == PlaybackState.Playing || state == PlaybackState.Preparing);
		// A tap reopens the playlist's owner activity with fromNotification set, reusing it when
		// it is already on top; without an owner the notification has no tap action.
		if (playlist != null && playlist.ownerClassName != null) {
			Intent open = new Intent().setClassName(this, playlist.ownerClassName);
			open.putExtra("fromNotification", true);
			open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Paused offers Play; Preparing and Playing offer Pause.
		if (state == PlaybackState.Paused) {
			builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), actionIntent(ACTION_PLAY));
		} else {
			builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), actionIntent(ACTION_PAUSE));
		}
		builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.stop), actionIntent(ACTION_STOP));
		return builder.build();
	}

	private PendingIntent actionIntent(String action) {
		// Each action gets its own request code, and its intent goes back to onStartCommand.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), 0);
	}
}
