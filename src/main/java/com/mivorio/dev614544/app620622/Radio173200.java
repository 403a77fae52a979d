/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService by sending it action intents. The playlist is either built straight
 * from resource arrays or requested from Radio173200_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, an adapter refresh and a
 * hand-off to the service. When the service connects, playbackConnection reconciles the activity's
 * playlist with the one the service already holds and may start auto-play once. onStart binds the
 * service and registers the receivers, and onStop releases both, so the playback callbacks and
 * broadcasts only arrive between those two calls. A track info dialog, a share action and a
 * permission flow for setting a track as ringtone, notification or alarm sound share the pending
 * fields and dialog ids 2 and 3.
 */
package com.mivorio.dev614544.app620622;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter. The playlist field is the state that all these paths
 * read and replace.
 */
public class Radio173200 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
   /**
    * Obtained in onCreate and used by onStart and onStop to register and unregister the receivers,
    * so it must be set before onStart runs.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Flipped on every blink tick; when true, the next tick makes the elapsed time view visible
    * again.
    */
   private boolean blinkVisible = false;

   /**
    * Created while the activity is constructed, so posted runnables run on the main thread; the
    * track info callbacks use it to move dialog work there.
    */
   private final Handler handler = new Handler();
   /**
    * Stays -1 until onCreate reads the default display's rotation.
    */
   private int rotation = -1;
   /**
    * The last text passed to setTrackTitle; it is saved in the instance state and compared with
    * the no_track string to decide whether a stopped player clears the title.
    */
   private String statusText;

   /**
    * -1 means not yet read; onCreate fills it from AppInfo, and the share paths pass it when they
    * look up the app name.
    */
   int accentColor = -1;
   /**
    * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
    * reads its scroll position.
    */
   private View trackInfoView;
   /**
    * Looked up lazily by setTrackTitle. onStop and playTrack set it back to null, and
    * refreshPlaybackUi only rewrites the title while it is null, so null doubles as a request to
    * refresh the title.
    */
   private TextView trackTitleView;
   /**
    * Looked up lazily by setTimeText; the blink timer toggles its visibility and the progress loop
    * may post itself on it.
    */
   private TextView timeCurrentView;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * May stay null when the layout has no seek bar; the progress code has a branch that only
    * updates the time text for that case.
    */
   private SeekBar seekBar;
   /**
    * The play and pause buttons swap visibility in updatePlayPauseButtons, and all three are
    * looked up again when they are still null.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private ImageButton stopButton;
   /**
    * True only on a fresh launch that did not come from a notification; it is consumed the first
    * time the playlist and the service are both available.
    */
   private boolean autoPlayOnStart;
   /**
    * Cancelled and cleared in onStop; its background loop checks isCancelled on each track.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Whether the playlist is built dynamically by the playlist manager; it decides whether onStop
    * saves the list and whether onRestart reloads it.
    */
   private boolean playlistExpandable;
   /**
    * Set when the activity hands over a non-configuration instance and cleared again on every
    * onPause.
    */
   private boolean wasRetained;
   private Playlist playlist;
   /**
    * Cleared when the cache service disconnects.
    */
   private MetadataTask2 cacheStatus;
   /**
    * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
    */
   private boolean needRefresh;
   /**
    * Null until the options menu is built, or when the refresh item was removed;
    * updateRefreshMenuItem treats null as "apply later".
    */
   private MenuItem refreshMenuItem;
   /**
    * A pending request to show the refresh progress once the menu exists; it survives recreation
    * through the saved state.
    */
   private boolean refreshSpinning;
   /**
    * Track index from the launching intent's AutoPlayTrack extra, -1 for none; when set it takes
    * precedence over autoPlayOnStart.
    */
   private int autoPlayTrack = -1;

   /**
    * Read from PodcastPreferences in onStart; the intents and service fields set in this class use
    * the value 3 instead.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * serviceBound is set by the connection callback, serviceStartRequested as soon as bindService
    * is called; together they keep onStart and playTrack from binding twice, and onStop resets
    * both.
    */
   private boolean serviceBound = false;
   private boolean serviceStartRequested = false;

   /**
    * Both services come from the binder's serviceRef and can be null if that reference is empty.
    */
   private AudioService audioService;
   private AudioCacheService audioCacheService;

   /**
    * These flags gate both the context menu entries and the handlers for them; as initialised,
    * only sharing is on.
    */
   private boolean ringtoneMenuEnabled = false;
   private boolean notificationMenuEnabled = false;
   private boolean alarmMenuEnabled = false;
   private boolean shareMenuEnabled = true;

   /**
    * Set and cleared by cacheConnection.
    */
   private boolean cacheServiceBound;
   /**
    * Whether the share item shows as a toolbar action; when false the item is removed from the
    * menu.
    */
   private boolean shareActionEnabled = true;

   /**
    * A non-null receiver means it is registered: onStart registers only when the field is null,
    * and onStop unregisters and clears it.
    */
   private AudioServiceReceiver audioReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * -1 marks no pending request. Set together with pendingTrackIndex before a permission prompt,
    * and both are cleared once the prompt is answered.
    */
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   private static boolean debugEnabled = true;
   /**
    * The texts and scroll offset shown in track info dialog 2; onSaveInstanceState stores them and
    * onCreate restores them so the dialog can be rebuilt after recreation.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched; it is set before showDialog(3) and saved as a
    * parcelable so the lookup can resume after recreation.
    */
   AudioItem pendingItem;
   /**
    * The running lookup task; it is cancelled when the progress dialog is cancelled or the
    * activity is destroyed.
    */
   TrackInfoTask pendingTask;
   /**
    * URI of the last item whose lookup gave no data; isNewHtml compares against it so a stream
    * that just failed is not fetched again. volatile makes a write from one thread visible to
    * reads on another.
    */
   volatile String lastBadHtml;
   /**
    * True while dialog 2 is meant to be on screen; the dialog's OK button and cancel listener
    * reset it.
    */
   boolean showingTrackInfo;

   /**
    * Static, so all instances of this activity share one helper.
    */
   private static ActivityHelper navigationHelper = new ActivityHelper();

   /**
    * Background color taken from the toolbar swatch in onToolbarSwatchReady.
    */
   private int toolbarColor;
   /**
    * Both colors start at this constant and are overwritten by applyToolbarColors, which onCreate
    * calls with -1 to read them from the toolbar theme.
    */
   private int toolbarThemeColor = -536870913;
   private int toolbarSwatchColor = -536870913;

   /**
    * Connection for AudioService: on connect it stores the service, refreshes the controls and
    * merges the activity's playlist with the service's.
    */
   private ServiceConnection playbackConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // serviceBound becomes true even when the reference is empty, which is why the steps
         // below check audioService for null.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;

         // Does nothing unless the service is playing this activity's playlist.
         refreshPlaybackUi();

         // A paused player is shown by blinking the elapsed time.
         if (audioService != null && isPlaybackActive()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
         }

         // Both sides need a playlist before they can be compared; without one the auto-play flags
         // stay set for refreshPlaylistView to use later.
         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // If the service already holds a non-empty list that is the same playlist, the
            // activity adopts the service's instance, so the current index and state reflect what
            // the service is doing.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  // Matching playlists, use the service's one
                  playlist = servicePlaylist;
                  // 3 is the player type value that every command in this class sends to the
                  // service.
                  audioService.playerType = 3;
                  audioService.setAutoStart(false);

                  // Update adapter's play list to refresh current item
                  AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               // The service holds no list or an empty one, so it is given the activity's
               // playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;
               audioService.setAutoStart(false);
            }

            // Auto-play may start only if the service is stopped, or paused on another playlist.
            // For example, a service paused on this same list keeps the user's paused track, while
            // one paused on another list is taken over.
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
            // Both flags are cleared whether or not playback started, so each launch tries
            // auto-play at most once.
            if (autoPlayTrack >= 0) {
               if (mayAutoPlay) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
               if (mayAutoPlay) {
                  playTrack(0);
               }
               autoPlayOnStart = false;
            }
         }
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   /**
    * Connection for the cache service; on disconnect the cached status object is dropped as well.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder binder) {
         // The two cache calls below run in this order on each connect, switchFile first and
         // loadAndMerge second.
         audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheServiceBound = true;

         audioCacheService.switchFile("audio_cache.dat");
         audioCacheService.loadAndMerge("Radio173200_cache.dat");
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheServiceBound = false;
         cacheStatus = null;
      }
   };

   // Toggles the elapsed time view on every tick
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
         // No-op until setTimeText has found the view.
         if (timeCurrentView != null) {
            if (blinkVisible) {
               timeCurrentView.setVisibility(View.VISIBLE);
            } else {
               timeCurrentView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
         }
      }
   });

   /**
    * Reads the service position once per tick and reschedules itself after 1000 ms only while the
    * service reports playing, so the loop ends by itself on pause or stop.
    */
   private Runnable progressRunnable = new Runnable() {
      @Override
      public final void run() {
         if (audioService != null) {
            if (seekBar != null) {
               int position = audioService.getPosition();
               // -1 means the service has no position; the time then reads 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  // ProgressBar clamps values below its range to its minimum.
                  seekBar.setProgress(position);
                  setTimeText("0:00");
               }
               // Posting on the seek bar or on the time view both queue on the main thread;
               // refreshPlaybackUi removes pending callbacks before posting again so only one loop
               // runs.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else {
               int position = audioService.getPosition();
               if (position != -1) {
                  setTimeText(TimeFormatter.format(position));
               }
               else {
                  setTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  timeCurrentView.postDelayed(progressRunnable, 1000);
               }
            }
         }
      }
   };

   /**
    * Background check of cache records against files on disk and the service's playback state. The
    * radio field must be set before execute, the task returns whether any record changed, and
    * onPostExecute refreshes the list only then.
    */
   final class CacheSyncTask extends AsyncTask {
      Radio173200 radio;

      @Override
      protected final Object doInBackground(Object[] arguments) {
         boolean modified = false;
         // Without a playlist or a cache service the task does nothing and reports no change.
         if (radio.playlist != null && (radio.audioCacheService != null)) {
            // Storage and download permission are read once before the loop, so a change during
            // the loop is not seen until the next run.
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            // With a service present, playing and paused statuses are also aligned with what the
            // service reports; without one only the file checks run.
            if(radio.audioService != null) {
               boolean isCurrentPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());

               // When the service plays another playlist the empty placeholder stays as the
               // current item, so no track in this list matches it.
               AudioItem currentItem = AudioItem.empty();
               if(isCurrentPlaylist) {
                  currentItem = radio.audioService.getCurrentItem();
               }

               int trackCount = radio.playlist.size();
               // The loop stops early when the task is cancelled, which onStop does.
               for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isCachedCurrentItem = item.matches(currentItem);

                     // Only tracks that have a download record are checked against disk.
                     if (radio.audioCacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        if(cacheItem.cached) {
                           boolean canUseCached = false;
                           // A cached file counts as usable only while storage is available and
                           // only if it still exists on disk. Otherwise the cached mark is cleared.
                           if (storageAvailable) {
                              String filePath = cacheItem.fileName;
                              // An empty or missing file name counts as not usable, so the cached
                              // mark is cleared below.
                              if ((radio.audioCacheService != null) && (filePath != null) && (filePath.length() > 0)) {
                                 String cachedFile = radio.audioCacheService.getFilePath(filePath);
                                 File file = new File(cachedFile);
                                 canUseCached = file.exists();
                              }
                           }

                           if(!canUseCached) {
                              radio.audioCacheService.setCached(uri, false);
                              modified = true;
                           }
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean canUseCached = false;
                           if (storageAvailable) {
                              String filePath = cacheItem.fileName;
                              if ((radio.audioCacheService != null) && (filePath != null) && (filePath.length() > 0)) {
                                 String cachedFile = radio.audioCacheService.getFilePath(filePath);
                                 File file = new File(cachedFile);
                                 canUseCached = file.exists();
                              }
                           }

                           if(canUseCached) {
                              radio.audioCacheService.setCached(uri, true);
                           }
                           else {
                              radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           modified = true;
                        }

                        // QUEUED tracks start downloading only when downloads are allowed, and
                        // only if they are downloadable and not live streams.
                        CacheItem.CacheState state = cacheItem.state;
                        if(downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                           if(item.isDownloadable() && !item.type.isLiveStream()) {
                              radio.audioCacheService.downloadFile(item.uri);
                           }
                        }
                        else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                           if(!isCurrentPlaylist || !isCachedCurrentItem) {
                              radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                              modified = true;
                           }
                        }
                     }

                     // The service's current track gets its status from the service: STREAMING or
                     // PLAYING while playing, PAUSED while paused.
                     if(isCurrentPlaylist && isCachedCurrentItem) {
                        if(radio.audioService.isPlaying()) {
                           if (radio.audioService.isStreaming()) {
                              radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                           }
                           else {
                              radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                           }
                           modified = true;
                        }
                        else if(radio.audioService.isPaused()) {
                           radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                           modified = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a service only the file checks run; no playback status is touched.
               int trackCount = radio.playlist.size();
               for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                  AudioItem item = radio.playlist.getItem(i);
                  if (item != null) {
                     String uri = item.uri;
                     if (radio.audioCacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                        if(cacheItem.cached) {
                           boolean canUseCached = false;
                           if (storageAvailable) {
                              String filePath = cacheItem.fileName;
                              if ((radio.audioCacheService != null) && (filePath != null) && (filePath.length() > 0)) {
                                 String cachedFile = radio.audioCacheService.getFilePath(filePath);
                                 File file = new File(cachedFile);
                                 canUseCached = file.exists();
                              }
                              // continue keeps a cached mark whose file exists. When storage is
                              // unavailable the check is skipped and the mark is cleared, so for
                              // example an unmounted card marks every cached track as not cached.
                              if(canUseCached) {
                                 continue;
                              }
                           }
                           radio.audioCacheService.setCached(uri, false);
                           modified = true;
                        }
                        else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean canUseCached = false;
                           if (storageAvailable) {
                              String filePath = cacheItem.fileName;
                              if ((radio.audioCacheService != null) && (filePath != null) && (filePath.length() > 0)) {
                                 String cachedFile = radio.audioCacheService.getFilePath(filePath);
                                 File file = new File(cachedFile);
                                 canUseCached = file.exists();
                              }
                           }

                           if(canUseCached) {
                              radio.audioCacheService.setCached(uri, true);
                           }
                           else {
                              radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                           }
                           modified = true;
                        }
                     }
                  }
               }
            }
         }
         // The result is boxed because this raw AsyncTask returns Object.
         return new Boolean(modified);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object resultData) {
         // The adapter is refreshed only when the task finished uncancelled and changed at least
         // one record.
         Boolean result = (Boolean)resultData;
         if(!isCancelled() && result && (radio.recyclerView != null)) {
            RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Updates title, time, seek bar and buttons from the service's local broadcasts, but only while
    * the service plays this activity's playlist, so another player's updates are not shown.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String actionString = intent.getAction();

         if(!isPlaybackActive()) {
            return;
         }

         if("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(actionString)) {
            String stateString = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");

            // The extra must name a PlaybackState constant exactly; valueOf fails on null or any
            // other name.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
            switch (state) {
            // While preparing, the pause button is shown, blinking stops and the time is reset to
            // 0:00.
            case Preparing: {
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);

                  stopBlinking();

                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  break;
                  }
            case Stopped: {
                  // The seek bar is looked up again because onStop clears the field.
                  if(seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
                  if(seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setTimeText("0:00");
                  updatePlayPauseButtons(false);

                  stopBlinking();

                  // On stop the title is blanked unless it already shows the no_track text.
                  if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               }
            case Playing: {
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);

                  stopBlinking();
                  break;
               }
            // Paused shows the play button and starts blinking the elapsed time.
            case Paused:
                  updatePlayPauseButtons(false);

                  startBlinking();
               break;
            default:
               break;
            }

            // Update adapter's play list to refresh current item
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(actionString)) {
            if(seekBar != null) {
               // A missing position extra counts as 0 and shows 0:00.
               int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION",0);
               seekBar.setProgress(position);
               setTimeText(TimeFormatter.format(position));
            }
            else {
               int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION",0);
               setTimeText(TimeFormatter.format(position));
            }
         }
         else if("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(actionString)) {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the no_track string. A non-empty text arriving while the
            // service is stopped and the title is not no_track is blanked instead.
            if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
               nowPlayingText = getString(R.string.no_track);
            }
            else {
               if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                     && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            setTrackTitle(nowPlayingText);
         }
         else if(!"com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(actionString)
               && "com.mivorio.dev614544.app620622.broadcast.ERROR".equals(actionString)) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String actionString = intent.getAction();

         if("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(actionString)) {
            ;
         }
         else if("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(actionString)) {
            ;
         }
      }
   }

   /**
    * Applies results from the playlist manager service: a loaded or expanded list replaces the
    * activity's playlist, a failed load starts an expansion, and an expand error stops the refresh
    * progress.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String actionString = intent.getAction();

         if("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(actionString)) {
            // Computed before the playlist is replaced: true when the service has no list or holds
            // the same playlist as the old one. It decides below whether the service gets the new
            // list.
            boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
            // Repeat is reset to OFF on every load, while shuffle follows the stored preference.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            // The manager hands the list over through a static slot rather than through the
            // intent.
            Playlist loadedPlaylist = Radio173200_PlaylistManager.getLoadedPlaylist();
            if(loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               // syncServicePlaylist keeps the service's current track selected in the new list
               // when both hold the same playlist.
               syncServicePlaylist(playlist);

               refreshPlaylistView();
               // A loaded list is written back at once; an expanded list is saved by the manager
               // itself because expandPlaylist asks it to save after expanding.
               savePlaylist();

               if(isCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }

               refreshPlaybackUi();

               if (audioService != null && isPlaybackActive()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         }
         else if("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(actionString)) {
            // When no saved list could be loaded, the list is rebuilt by expanding it.
            expandPlaylist();
         }
         else if("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(actionString)) {
            boolean isCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            Playlist loadedPlaylist = Radio173200_PlaylistManager.getLoadedPlaylist();
            if(loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = playlistMode;
               syncServicePlaylist(playlist);

               refreshPlaylistView();

               if(isCurrentPlaylist) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 3;
               }
            }
            // The refresh progress is stopped even when no list arrived.
            hideRefreshMenuItem();
         }
         else if("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(actionString)) {
            ;
         }
         else if("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.ERROR".equals(actionString)) {
            String statusString = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
            if(statusString != null) {
               // The status extra must name a PlaylistStatus constant exactly.
               PlaylistStatus statusValue = PlaylistStatus.valueOf(statusString);
               switch (statusValue) {
                  case ERROR_SAVING:
                  case ERROR_LOADING: {
                     break;
                  }
                  // Only an expand error stops the refresh progress; save and load errors leave
                  // the menu as it is.
                  case ERROR_EXPANDING: {
                     hideRefreshMenuItem();
                     break;
                  }
                  default: {
                     break;
                  }
               }
            }
         }
      }
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   // Hands the new playlist to the service, keeping the service's current track selected
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Nothing happens without a service or a new list.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.prepare();
            // If the service's list is equal to the activity's current playlist, the index lookup
            // is skipped. If the service plays a different playlist altogether, the method returns
            // without handing over anything.
            if (!servicePlaylist.isEqualTo(playlist)) {
               if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                  return;
               }
               // The service's index is kept only if it still points at the service's current
               // item; otherwise the item is searched in the new list, first as an item and then
               // by URI. For example, if the current item moved from position 4 to position 2,
               // indexOf returns 2.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }
               // isValidIndex guards against -1 and out-of-range values, so a failed lookup leaves
               // the new list's own current index untouched.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The new list takes over the service's playback state so the list shows it correctly.
            newPlaylist.playerState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 3;
      }
   }

   /**
    * Starts an asynchronous rebuild of the playlist by the manager service. It builds an empty
    * list with the current shuffle mode and repeat OFF, passes it through the manager's static
    * slot and sends the resource ids of the track arrays. The result comes back as a
    * PLAYLIST_EXPANDED broadcast.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio173200_PlaylistManager.class);

      Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
      expanderBuilder.path = "Radio173200/radio_playlist_620622_614544_173200";
      expanderBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expanderBuilder.shuffleMode = getPlaylistMode();
      expanderBuilder.repeatMode = Playlist.RepeatMode.OFF;
      expanderBuilder.ownerClassName = this.getClass().getName();
      Playlist listToExpand = expanderBuilder.build();
      // The list must be placed in the static slot before startService so the manager finds it.
      Radio173200_PlaylistManager.setLoadedPlaylist(listToExpand);

      expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173200_track_files);
      expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173200_track_titles);
      expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173200_track_descriptions);
      expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173200_track_types);
      expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173200_playlist.json");
      // Asks the manager to save the list once expanded, so the receiver does not save it again.
      expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      // Shows the refresh progress now, or defers it until the menu exists.
      updateRefreshMenuItem();
   }

   /**
    * Installs the playlist into the list, restores the scroll position and runs a pending
    * auto-play. Returns early while the RecyclerView is not set.
    */
   private void refreshPlaylistView() {
      RecyclerView recycler = recyclerView;
      if(recycler == null) {
         return;
      }

      // The adapter is created once; later calls only swap its playlist.
      if(recycler.getAdapter() == null) {
         recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173200));
      }
      else {
         // Update adapter's active playlist
         AudioListAdapter adapter = (AudioListAdapter)recycler.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      // listIndex is written by savePlaybackState; 0 is used when it was never saved.
      SharedPreferences stateSettings = getPreferences(MODE_PRIVATE);
      if(stateSettings != null) {
         int savedListIndex = stateSettings.getInt("listIndex", 0);
         LinearLayoutManager listLayoutManager = layoutManager;
         if (listLayoutManager != null) {
            listLayoutManager.scrollToPosition(savedListIndex);
         }
      }

      // Same auto-play rule as onServiceConnected; whichever runs second, with both playlist and
      // service present, performs it. For example, if the service connects before the playlist
      // loads, the connection skips auto-play and this method starts it.
      if(playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else {
            // Without a pending request the method returns before touching autoPlayOnStart.
            if (!autoPlayOnStart) {
               return;
            }
            boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
               playTrack(0);
            }
         }
         autoPlayOnStart = false;
      }
   }

   /**
    * A named preferences file, separate from the activity's own getPreferences storage, that holds
    * PLAYLIST_MODE and REPEAT_MODE.
    */
   private SharedPreferences getAudioPreferences() {
      final String PREFS_FILENAME = "com.mivorio.dev614544.app620622.AudioActivity";
      return getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
   }

   /**
    * The stored preference wins; otherwise the activity's playlist, then the service, and finally
    * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf fail.
    */
   private Playlist.ShuffleMode getPlaylistMode() {
      Playlist.ShuffleMode playlistMode = null;
      SharedPreferences prefs = getAudioPreferences();
      if(prefs != null) {
         String storedMode = prefs.getString("PLAYLIST_MODE", null);
         if(storedMode != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(storedMode);
         }
      }

      if(playlistMode == null) {
         if(playlist != null) {
            return playlist.shuffleMode;
         }
         if(audioService != null) {
            return audioService.getShuffleMode();
         }
         playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
      }

      return playlistMode;
   }

   /**
    * Applies the mode to the activity's list and to the service's list, persists it, and shows a
    * toast only for non-empty text; the menu paths pass null and stay silent.
    */
   private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastText) {
      if(playlist != null) {
         playlist.shuffleMode = playlistMode;
      }

      Playlist audioServicePlaylist = null;
      if(audioService != null) {
         audioServicePlaylist = audioService.getPlaylist();
      }
      if(audioServicePlaylist != null) {
         audioServicePlaylist.shuffleMode = playlistMode;
      }

      final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
      SharedPreferences prefs = getAudioPreferences();
      if(prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null) {
            prefsEditor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
            prefsEditor.commit();
         }
      }
      if((toastText != null) && (toastText.length() > 0)) {
         showToast(toastText);
      }
   }

   /**
    * Applies the repeat mode to the service and the activity's list, persists it, and toasts only
    * for non-empty text.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
      if(audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if(null != playlist) {
         playlist.repeatMode = repeatMode;
      }

      final String REPEAT_MODE_KEY = "REPEAT_MODE";
      SharedPreferences prefs = getAudioPreferences();
      if(prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if(prefsEditor != null) {
            prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
            prefsEditor.commit();
         }
      }
      if((toastText != null) && (toastText.length() > 0)) {
         showToast(toastText);
      }
   }

   /**
    * Lower-cases "Radio" and appends "_event", giving "radio_event".
    */
   private static String getAnalyticsEventName() {
      return "Radio".toLowerCase() + "_event";
   }

   /**
    * A single reused Toast; showToast creates it on first use.
    */
   private Toast toast = null;

   // BEGIN BUTTON HANDLING
   @Override
   public void onClick(View v) {
      if(v != null) {
         int id = v.getId();

         if(id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 3;

               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Without a playlist the play intent asks for index 0.
               int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
               playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlistIndex);
               playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
               startService(playIntent);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if(id == R.id.pause) {
            if (audioService != null) {
               Intent pauseIntent = new Intent(audioService.getPauseAction(),null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if(id == R.id.stop) {
            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         }
         else if(id == R.id.prev) {
            // isPlaybackActive also ensures audioService is non-null before its actions are read.
            if(isPlaybackActive()) {
               Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(previousIntent);
            }
            else {
               if(playlist != null) {
                  // The selection moves without starting playback; the adapter refresh shows the
                  // new current row.
                  playlist.previous();

                  // Update adapter's play list to refresh current item
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if(id == R.id.next) {
            if(isPlaybackActive()) {
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextIntent);
            }
            else {
               if(playlist != null) {
                  // MANUAL is passed because the user asked to advance.
                  playlist.advance(Playlist.AdvanceMode.MANUAL);

                  // Update adapter's play list to refresh current item
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if(id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleMode = Playlist.ShuffleMode.SHUFFLE;
               setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
               shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
               setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if(id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; no playlist or a null mode counts
            // as OFF. With no playlist the new mode is only persisted, so each click starts again
            // from OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
               case OFF: {
                  repeatMode = Playlist.RepeatMode.ONE_TRACK;
                  setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                  setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  repeatMode = Playlist.RepeatMode.OFF;
                  setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                  break;
               }
               default: {
                  break;
               }
            }
         }
      }
   }

   /**
    * Inflates the controls, wires the buttons and list, restores saved state, reads the launch
    * extras, then either builds the playlist or asks the manager for it. Colors are applied last,
    * after the controls exist.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Radio173200_activity_title);

      // The controls are inflated into the ViewStub; if inflation yields no view the stub is
      // hidden.
      ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.radio_controls);
         // With View.NO_ID the inflated controls keep the id given in their own layout.
         viewStub.setInflatedId(View.NO_ID);
         View view = viewStub.inflate();
         if (view == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Setup button click handlers
      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if(playButton != null) {
         playButton.setOnClickListener(this);
      }

      if(pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if(pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      if(stopButton == null) {
         stopButton = (ImageButton)findViewById(R.id.stop);
      }
      if(stopButton != null) {
         stopButton.setOnClickListener(this);
      }

      // setup RecyclerView (list)
      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      RecyclerView recycler = (RecyclerView)findViewById(R.id.recycler);
      // The layout must contain the RecyclerView, since it is used without a null check.
      recyclerView = recycler;
      recycler.setHasFixedSize(true);
      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recycler.setLayoutManager(layoutManager);

      // Read only once; a value already set is kept.
      if(accentColor == -1) {
         accentColor = AppInfo.getAccentColor(this);
      }

      // True when the info dialog was showing or a lookup was pending before recreation; it makes
      // the playlist load use a max age of 0.
      boolean gettingTrackInfo = false;
      if (savedInstanceState != null) {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         gettingTrackInfo = showingTrackInfo;

         // These keys must match the ones written in onSaveInstanceState exactly.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            gettingTrackInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            // The restored status text is shown at once, before the service connects.
            setTrackTitle(statusText);
         }

         refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      boolean fromNotification = false;
      Intent intent = getIntent();
      if (intent != null) {
         if (savedInstanceState == null) {
            // AutoPlayTrack is read only on a fresh creation so a rotation does not start the
            // track again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         }
         fromNotification = intent.getBooleanExtra("fromNotification", false);
      }

      // For example, a first launch from the launcher auto-plays, while a launch from the
      // notification or any recreation does not.
      autoPlayOnStart = savedInstanceState == null && !fromNotification;

      // While the manager is idle, an expandable list is loaded from its saved file and a static
      // list is built straight from the resource arrays.
      if (!Radio173200_PlaylistManager.isLoadingOrExpanding(this)) {
         // Expand list by default if it is dynamic
         playlistExpandable = Playlist.isExpandable(this, R.array.Radio173200_track_types, R.array.Radio173200_track_files);
         if (playlistExpandable) {
            needRefresh = true;

            // 86400000 ms is 24 × 60 × 60 × 1000, one day, passed as the maximum age of the saved
            // list.
            long maxAge = 86400000L;
            if(showingTrackInfo || gettingTrackInfo) {
               // When a track info dialog was showing or pending, 0 is passed instead of a day.
               maxAge = 0;
            }
            loadPlaylistIfStale(maxAge);
         } else {
            Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
            expanderBuilder.path = "Radio173200/radio_playlist_620622_614544_173200";
            Playlist.PlaylistExpander resourceBuilder = expanderBuilder.fromResources(this, R.array.Radio173200_track_files, R.array.Radio173200_track_titles, R.array.Radio173200_track_descriptions, R.array.Radio173200_track_types);
            resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceBuilder.shuffleMode = getPlaylistMode();
            resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
            resourceBuilder.ownerClassName = this.getClass().getName();
            playlist = resourceBuilder.build();

            refreshPlaylistView();
         }
      }
      else {
         // The manager is busy and its result will arrive as a broadcast; the flags are recomputed
         // only on a fresh start and otherwise keep their restored values.
         if(savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173200_track_types, R.array.Radio173200_track_files);
            needRefresh = playlistExpandable;
         }

         // An expansion already in progress shows the refresh progress.
         if(Radio173200_PlaylistManager.isExpanding(this)) {
            updateRefreshMenuItem();
         }
      }

      // allow local volume controls
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
      AdHelper.loadContentAd(this, adLayout);

      WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
      Display display = windowManager.getDefaultDisplay();
      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 makes applyToolbarColors read the color from the toolbar theme.
      applyToolbarColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      switch(id) {
         case 2: {
             LayoutInflater inflater = LayoutInflater.from(this);
             trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
             AlertDialog.Builder builder = new AlertDialog.Builder(this);
             builder.setTitle(R.string.track_info_dialog_title);
             builder.setView(trackInfoView);
             builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   // Both the OK button and cancelling reset the flag so a recreation does not
                   // reopen the dialog.
                   showingTrackInfo = false;
                }
             });
             builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   showingTrackInfo = false;
                }
             });
             dialog = builder.create();
             break;
         }
         case 3: {
             ProgressDialog progressDialog = new ProgressDialog(this);
             progressDialog.setMessage(getString(R.string.getting_track_info));
             progressDialog.setIndeterminate(true);
             progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                   // Cancelling the progress dialog stops the lookup and drops the dialog so it is
                   // built again on the next request.
                   if(pendingTask != null) {
                      pendingTask.cancel(true);
                      pendingTask = null;
                      pendingItem = null;
                      removeDialog(3);
                   }
                }
             });
             dialog = progressDialog;
             break;
         }
         default: {
             dialog = super.onCreateDialog(id);
             break;
         }
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch(id) {
         case 2: {
            // The views are filled only while the dialog is meant to be visible and has been
            // inflated.
            if(showingTrackInfo && (null != trackInfoView)) {
               View root = trackInfoView;
               TextView label = (TextView) root.findViewById(R.id.title_text);
               if(label != null) {
                  String title = trackInfoTitle;
                  // A missing or empty title falls back to the track_has_no_title string.
                  if((title == null) || (title.length() == 0)) {
                     title = getString(R.string.track_has_no_title);
                  }
                  label.setText(title);
               }

               // Each block below hides its heading, divider and text together when the value is
               // null or empty, and sets the text only when it is shown.
               View headerLine = null;
               TextView bodyLine = null;
               {
                  View headerArtist = root.findViewById(R.id.artist_heading);
                  View lineArtist = root.findViewById(R.id.artist_line);
                  TextView textArtist = (TextView) root.findViewById(R.id.artist_text);
                  String lineText = trackInfoArtist;

                  boolean visible = (lineText != null) && (lineText.length() > 0);
                  headerLine = headerArtist;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  headerLine = lineArtist;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  bodyLine = textArtist;
                  if(bodyLine != null) {
                     if(visible) {
                        bodyLine.setText(lineText);
                     }
                     bodyLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
               }

               {
                  View headerAlbum = root.findViewById(R.id.album_heading);
                  View lineAlbum = root.findViewById(R.id.album_line);
                  TextView textAlbum = (TextView) root.findViewById(R.id.album_text);
                  String lineText = trackInfoAlbum;

                  boolean visible = (lineText != null) && (lineText.length() > 0);
                  headerLine = headerAlbum;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  headerLine = lineAlbum;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  bodyLine = textAlbum;
                  if(bodyLine != null) {
                     if(visible) {
                        bodyLine.setText(lineText);
                     }
                     bodyLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
               }

               {
                  View headerYear = root.findViewById(R.id.year_heading);
                  View lineYear = root.findViewById(R.id.year_line);
                  TextView textYear = (TextView) root.findViewById(R.id.year_text);
                  String lineText = trackInfoYear;

                  boolean visible = (lineText != null) && (lineText.length() > 0);
                  headerLine = headerYear;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  headerLine = lineYear;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  bodyLine = textYear;
                  if(bodyLine != null) {
                     if(visible) {
                        bodyLine.setText(lineText);
                     }
                     bodyLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
               }

               {
                  View headerShoutcast = root.findViewById(R.id.shoutcast_heading);
                  View lineShoutcast = root.findViewById(R.id.shoutcast_line);
                  TextView textShoutcast = (TextView) root.findViewById(R.id.shoutcast_text);
                  String lineText = trackInfoShoutcast;

                  boolean visible = (lineText != null) && (lineText.length() > 0);
                  headerLine = headerShoutcast;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  headerLine = lineShoutcast;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  bodyLine = textShoutcast;
                  if(bodyLine != null) {
                     if(visible) {
                        bodyLine.setText(lineText);
                     }
                     bodyLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
               }

               {
                  View headerDescription = root.findViewById(R.id.description_heading);
                  View lineDescription = root.findViewById(R.id.description_line);
                  TextView textDescription = (TextView) root.findViewById(R.id.description_text);
                  String lineText = trackInfoDescription;

                  boolean visible = (lineText != null) && (lineText.length() > 0);
                  headerLine = headerDescription;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  headerLine = lineDescription;
                  if(headerLine != null) {
                     headerLine.setVisibility(visible ? View.VISIBLE : View.GONE);
                  }
                  bodyLine = textDescription;
                  if(bodyLine != null) {
                     if(visible) {
                        bodyLine.setText(lineText);
                     }
                     bodyLine.setVisibility(visible ? View.VISIBLE : View.GONE);

                     // The scroll restore is posted so it runs after the dialog's layout; a saved
                     // offset of 240 scrolls the text back to y 240.
                     if(visible) {
                        final ScrollView scrollView = (ScrollView)root.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                           scrollView.post(new Runnable() {
                              @Override
                              public void run() {
                                 scrollView.scrollTo(0, trackInfoScrollY);
                              }
                           });
                        }
                     }
                  }
               }
            }
            break;
         }
         case 3: {
            // A live stream is fetched with StreamInfoTask2 unless the same URI failed last time.
            // An asset is read from an asset file descriptor with MetadataTask. Any other item is
            // fetched by URI with StreamInfoTask.
            final AudioItem item = pendingItem;
            if(item != null) {
               if(item.type.isLiveStream()) {
                  // Only fetch stream info if this address did not fail last time
                  String html = item.uri;
                  if(isNewHtml(html)) {
                     pendingItem = item;
                     TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo2 streamInfo) {
                           if(streamInfo == null) {
                              // A null result remembers the URI so the next request for it skips
                              // the fetch.
                              lastBadHtml = item.uri;
                           }
                           showTrackInfo(item, streamInfo != null ? streamInfo : TrackInfo2.empty());
                        }
                     };

                     StreamInfoTask2 task = new StreamInfoTask2(callback);
                     pendingTask = task;
                     task.execute(new String[]{html});
                  } else {
                     showTrackInfo(item, TrackInfo2.empty());
                  }
               }
               else {
                  pendingItem = item;
                  TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                     @Override
                     public void onTrackInfo(TrackInfo2 trackInfo) {
                        showTrackInfo(item, trackInfo != null ? trackInfo : TrackInfo2.empty());
                     }
                  };
                  if(item.isAsset()) {
                     MetadataTask task = new MetadataTask(callback);
                     pendingTask = task;
                     try {
                        String path = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // A non-empty playlist folder is prefixed to the asset path, so folder
                        // "audio" and URI "a.mp3" give "audio/a.mp3".
                        if((folder != null) && !"".equals(folder)) {
                           path = folder + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                     }
                     catch(IOException e) {
                        // When the asset cannot be opened the pending state is cleared and empty
                        // info is shown from a posted runnable, so it runs after this preparation
                        // finishes.
                        e.printStackTrace();

                        pendingTask = null;
                        pendingItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 showTrackInfo(item, TrackInfo2.empty());
                              }
                           });
                        }
                     }
                  }
                  else {
                     StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                     pendingTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{item.uri});
                  }
               }
            }
            else {
               // With no pending item there is nothing to look up; the progress dialog is removed
               // from a posted runnable after this preparation finishes.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(3);
                     }
                  });
               }
            }
            break;
         }
      }
   }

   /**
    * Called by the lookup callbacks: it clears the pending task and item at once, then on the main
    * thread removes the progress dialog, fills the dialog fields and shows dialog 2.
    */
   void showTrackInfo(final AudioItem audioItem, final TrackInfo2 streamInfo) {
      pendingTask = null;
      pendingItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3);

               // The result is compared by reference, so only the exact instance returned by
               // TrackInfo2.empty() counts as no data.
               if (streamInfo != null && streamInfo != TrackInfo2.empty()) {
                  String newLine = System.getProperty("line.separator");

                  String songTitle = streamInfo.getSongTitle();
                  if (songTitle.length() > 0) {
                     // With title "Jazz" and song title "Live", the heading reads "Jazz", a blank
                     // line, then "Live".
                     trackInfoTitle = audioItem.title + newLine + newLine + songTitle;
                  } else {
                     trackInfoTitle = audioItem.title;
                  }

                  // A non-zero streamStatus reads as online.
                  String statusLine = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                  int currentListeners = streamInfo.currentListeners;
                  int uniqueListeners = streamInfo.uniqueListeners;
                  int peakListeners = streamInfo.peakListeners;
                  int maxListeners = streamInfo.maxListeners;
                  int bitrate = streamInfo.bitrate;
                  // Five lines joined by the system line separator: status, current and unique
                  // listeners, peak, maximum and bitrate.
                  trackInfoShoutcast = statusLine + newLine + getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + newLine
                        + getString(R.string.metadata_peak_listeners, peakListeners) + newLine + getString(R.string.metadata_max_listeners, maxListeners)
                        + newLine + getString(R.string.metadata_bitrate, bitrate);
               } else {
                  trackInfoTitle = audioItem.title;
                  trackInfoShoutcast = "";
               }
               // Artist, album and year are blanked on this path, so those rows are hidden.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = audioItem.description;

               // Each new lookup opens the dialog scrolled to the top.
               trackInfoScrollY = 0;

               showingTrackInfo = true;

               showDialog(2);

               // The URI is remembered for any item that produced no data, not only for streams;
               // isNewHtml only consults it for live streams.
               if (streamInfo == null || streamInfo == TrackInfo2.empty()) {
                  lastBadHtml = audioItem.uri;
               }
            }
         });
      }
   }

   /** The lookup is over: no task or item is pending any more. */
   void clearTrackInfo() {
      pendingTask = null;
      pendingItem = null;
   }

   /** The info dialog opens scrolled to its top. */
   void prepareTrackInfoDialog() {
      trackInfoScrollY = 0;
   }

   /** Drops the info dialog, so the next showDialog() builds its views from the fields. */
   void refreshTrackInfoViews() {
      removeDialog(2);
   }

   /**
    * Only for a dynamic playlist: an EXPANDED status expands again, and a SAVED status reloads the
    * saved list if it is older than 24 × 60 × 60 × 1000 ms, one day. Other statuses change
    * nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if(playlistExpandable) {
         AdHelper.refresh();

         PlaylistStatus status = Radio173200_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED) {
            loadPlaylistIfStale(24 * 60 * 60 * 1000);
         }
      }
   }

   @Override
   protected boolean isParentReachable() {
      // The string "material" is passed to the shared helper as it stands.
      return navigationHelper.isReachable(this, "material");
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Radio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Radio173200_activity_title);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * onCreate looks up the music_controls stub, the recycler, the ad layout and the control views
    * in this layout.
    */
   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.radio_list_options_menu, menu);

      if(shareActionEnabled) {
         // Enable show as action for share item
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         // Remove share menu item
         menu.removeItem(R.id.share);
      }

      if(needRefresh) {
         // A refresh that started before the menu existed is applied now that the item is found.
         refreshMenuItem = menu.findItem(R.id.refresh);
         if(refreshSpinning) {
            updateRefreshMenuItem();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      boolean handled = false;

      switch (id) {
         case R.id.share: {
            String shareText = "";

            // While the service is active, the share text is the listening_to string formatted
            // with the now playing text, unless that text is no_track, plus a space and the URI
            // when the current item is remote. Otherwise the playlist's current item is described.
            if ((audioService != null) && audioService.isActive()) {
               String title = audioService.getNowPlayingText();
               if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();
               if((currentItem != null) && currentItem.isRemote()) {
                  if(shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += currentItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               AudioItem currentItem = playlist.getCurrentItem();
               shareText = describeNowPlaying(currentItem);
            }

            // Nothing to describe falls back to listening_to formatted with the app name.
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);

            handled = true;
            break;
         }

         case R.id.refresh: {
            // Save state
            savePlaybackState();

            expandPlaylist();

            // Log refresh event in analytics report
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;
         }

         // Menu choices pass null as toast text, so they change the mode without a toast.
         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            handled = true;
            break;
         }

         case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = true;
            break;
         }

         // Repeat choices need a playlist; without one the item counts as not handled and goes to
         // the superclass.
         case R.id.repeat_mode_off: {
            if(playlist != null) {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_single: {
            if(playlist != null) {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         }

         case R.id.repeat_mode_all: {
            if(playlist != null) {
               Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, null);
               handled = true;
            }
            break;
         }

         case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         }

         case R.id.stop: {
            handled = true;

            if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;
         }

         default: {
            break;
         }
      }

      // Unhandled items go to the superclass and its answer is returned.
      if(!handled) {
         boolean result = super.onOptionsItemSelected(item);
         if(result) {
            return true;
         }
         else {
            return false;
         }
      }
      else {
         return true;
      }
   }

   @Override
   protected void onPause() {
      super.onPause();

      // Scroll position, player state and current track are saved on every pause.
      savePlaybackState();
      wasRetained = false;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Records that a configuration change is keeping an instance; onPause clears the flag again.
      wasRetained = true;

      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);

      if (pendingItem != null) {
         savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
      }

      savedInstanceState.putString("LastBad7Html", lastBadHtml);

      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is taken from the live dialog so a rotation reopens it at the same
      // place.
      if (showingTrackInfo && (trackInfoView != null)) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            int scrollY = scrollView.getScrollY();
            trackInfoScrollY = scrollY;
            savedInstanceState.putInt("TrackInfoScrollY", scrollY);
         }
      }

      savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
      savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
      savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
      savedInstanceState.putString("TrackInfoYear", trackInfoYear);
      savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

      savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
      savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      savedInstanceState.putString("StatusText", statusText);
   }

   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      // Skipped while bound or while a bind is already pending, so onStart and playTrack do not
      // bind twice.
      if (!serviceBound && !serviceStartRequested) {
         serviceStartRequested = true;

         Intent startServiceIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
         startServiceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
         // BIND_AUTO_CREATE creates the service if needed; the intent carries the START action and
         // player type 3.
         bindService(startServiceIntent, playbackConnection, BIND_AUTO_CREATE);
      }

      if(audioReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioReceiver = new AudioServiceReceiver();
         if (audioReceiver != null) {
            localBroadcastManager.registerReceiver(audioReceiver, filter);
         }
      }

      if(ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      // Refreshes the controls from a service that is already connected; a new connection
      // refreshes them again in its callback.
      refreshPlaybackUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // The save is skipped while the manager is saving or expanding, so two writes of the list do
      // not overlap.
      if(playlistExpandable && !Radio173200_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if(cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound || serviceStartRequested) {
         // The binding is released whenever it was requested; the flags are reset so the next
         // onStart binds again.
         unbindService(playbackConnection);
         serviceBound = false;
         serviceStartRequested = false;
      }

      if (audioReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioReceiver);
         audioReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      stopBlinking();
      if (timeCurrentView != null) {
         // Removing the callbacks ends the progress loop while the activity is not visible.
         timeCurrentView.removeCallbacks(progressRunnable);
      }

      // Clearing the cached views makes them be looked up again, and a null title view makes the
      // next refresh rewrite the title.
      trackTitleView = null;
      seekBar = null;

      hideRefreshMenuItem();
   }

   /**
    * The playlist goes into the manager's static slot before the SAVE request is started.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.action.SAVE", null, this, Radio173200_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173200_playlist.json");
      Radio173200_PlaylistManager.setLoadedPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, depending on the saved file
    * and the given age.
    */
   private void loadPlaylistIfStale(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.mivorio.dev614544.app620622.Radio173200.PlaylistManager.action.LOAD", null, this, Radio173200_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173200_playlist.json");
      loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Saves the first fully visible row, and the playlist's player state and current index when a
    * playlist exists.
    */
   private void savePlaybackState() {
      LinearLayoutManager listLayoutManager = layoutManager;
      if (listLayoutManager != null) {
         int firstPosition = listLayoutManager.findFirstCompletelyVisibleItemPosition();
         // NO_POSITION, for example an empty list or no fully visible row, is saved as 0.
         if(firstPosition == RecyclerView.NO_POSITION) {
            firstPosition = 0;
         }

         SharedPreferences stateSettings = getPreferences(MODE_PRIVATE);
         if (stateSettings != null) {
            SharedPreferences.Editor stateEditor = stateSettings.edit();
            if (stateEditor != null) {
               stateEditor.putInt("listIndex", firstPosition);

               // Save playlist state
               if (playlist != null) {
                  stateEditor.putString("playerState", playlist.playerState.name());
                  stateEditor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               stateEditor.commit();
            }
         }
      }
   }

   @Override
   protected void onDestroy() {
      if(pendingTask != null) {
         pendingTask.cancel(true);
         pendingTask = null;
      }
      pendingItem = null;

      audioService = null;

      super.onDestroy();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch(requestCode) {
         case 50: {
            if (canWriteSettings()) {
               if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                  requestSetTrackSound(pendingRequestCode, pendingTrackIndex);
               }
            }
            else {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
            break;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private void requestSetTrackSound(int requestCode, int trackIndex) {
      // The request code selects the sound: 1 ringtone, 2 notification, 3 alarm, the same values
      // as the context menu group ids. Both values are stored so the permission answers can finish
      // the request.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      boolean permissionGranted = true;
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         permissionGranted = false;
      }

      // Without the storage permission, a rationale dialog is shown first when Android asks for
      // one; otherwise the permission is requested directly.
      if (!permissionGranted) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user asynchronously; after the user
            // sees the explanation, request the permission.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE: {
                              // The stored request code is used as the permission request code, so
                              // onRequestPermissionsResult knows which sound to set.
                              ActivityCompat.requestPermissions(Radio173200.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode);
                              break;
                           }
                           case DialogInterface.BUTTON_NEGATIVE:
                           default: {
                              pendingRequestCode = -1;
                              pendingTrackIndex = -1;
                              break;
                           }
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                     }
                  });
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
         }
      } else {
         // With the permission granted the sound is set at once and the pending values are
         // cleared.
         switch (requestCode) {
            case 2: {
               setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 1: {
               setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 3: {
               setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
   }

   private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
      // Stores the request and shows a confirmation; OK opens the system write-settings screen for
      // this package and the answer arrives in onActivityResult with code 50.
      pendingRequestCode = requestCode;
      pendingTrackIndex = trackIndex;

      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_POSITIVE: {
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                  startActivityForResult(intent, 50);
                  break;
               }
               case DialogInterface.BUTTON_NEGATIVE:
               default: {
                  pendingRequestCode = -1;
                  pendingTrackIndex = -1;
                  break;
               }
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      });
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }

         case 2: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }

         case 3: {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
         }
      }

      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id holds the track position and the group id selects the command. These match the
      // ids used in onCreateItemContextMenu.
      int pos = item.getItemId();
      Playlist currentPlaylist = playlist;
      // An item id of -1 carries no track position and goes to the superclass.
      if(pos != -1) {
         switch (item.getGroupId()) {
            // Pause is sent only when the chosen row is the service's current track of this same
            // playlist.
            case 16: {
               if (audioService != null) {
                  boolean currentPlaylistSelected = false;
                  if (playlist != null) {
                     currentPlaylistSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                     if (currentPlaylistSelected) {
                        if (playlist.isCurrentIndex(pos)) {
                           audioService.playerType = 3;
                           audioService.setAutoStart(false);

                           Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                           startService(pauseIntent);
                        }
                     }
                  }
               }

               return true;
            }
            // Stop follows the same rule as pause: only the service's current track of this
            // playlist.
            case 17: {
               if (audioService != null) {
                  boolean currentPlaylistSelected = false;
                  if (playlist != null) {
                     currentPlaylistSelected = playlist.isSamePlaylist(audioService.getPlaylist());
                     if (currentPlaylistSelected) {
                        if (playlist.isCurrentIndex(pos)) {
                           audioService.playerType = 3;
                           audioService.setAutoStart(false);

                           Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                           startService(stopIntent);
                        }
                     }
                  }
               }

               return true;
            }
            case 14:
            case 15: {
               playTrack(pos);

               getAnalyticsEventName();
               getActivityTitleForAnalytics();

               return true;
            }
            // Opens the progress dialog, whose preparation starts the lookup for this item.
            case 6: {
               if(currentPlaylist != null) {
                  AudioItem audioItem = currentPlaylist.getItem(pos);
                  if(audioItem != null) {
                     pendingItem = audioItem;
                     showDialog(3);
                  }
               }
               return true;
            }
            // Resets the saved progress of the chosen track; the service position is also reset
            // when it is the current track of this playlist.
            case 18: {
               boolean modified = false;
               if ((audioService != null) && (playlist != null)) {
                  boolean currentPlaylistSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
                  if (currentPlaylistSelected) {
                     audioService.playerType = 3;
                     audioService.setAutoStart(false);
                     audioService.resetPosition();

                     if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(pos), 0);
                     }

                     modified = true;
                  } else if (audioCacheService != null) {
                     audioCacheService.setProgress(playlist.getUri(pos), 0);
                     modified = true;
                  }
               }

               if(modified) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               return true;
            }
            // Download commands
            case 11: {
               if(currentPlaylist != null) {
                  AudioItem audioItem = currentPlaylist.getItem(pos);
                  if(audioItem != null) {
                     if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from IdGenerator.
                        int requestCode = IdGenerator.next();
                        Playlist switchPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                        if (switchPlaylist != null) {
                           playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", switchPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173200_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                           playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                        }
                        Intent managerIntent = Radio173200_PlaylistManager.createLoadIntent(this, "Radio173200_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoplayIntent != null) {
                           // A bound cache service is called directly; otherwise a DOWNLOAD intent
                           // starts the service with autoplay on.
                           if (audioCacheService != null) {
                              boolean streamWhileCaching = false;
                              boolean playOnComplete = true;
                              audioCacheService.startDownload(audioItem.uri, streamWhileCaching, playOnComplete, autoplayIntent);
                           } else {
                              Intent downloadIntent = new Intent(
                                    "com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                              downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                              downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                              downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", autoplayIntent);
                              startService(downloadIntent);
                           }

                           getAnalyticsEventName();
                           getActivityTitleForAnalytics();

                           return true;
                        }

                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                     }
                  }
               }
               // A case that breaks still ends in return true below, so for example a live stream
               // chosen for download is consumed without a message.
               break;
            }
            case 12: {
               if(currentPlaylist != null) {
                  AudioItem audioItem = currentPlaylist.getItem(pos);
                  if(audioItem != null) {
                     if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, through the bound service or a DOWNLOAD
                        // intent.
                        if (audioCacheService != null) {
                           audioCacheService.downloadFile(audioItem.uri);
                        } else {
                           Intent downloadIntent = new Intent(
                                 "com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD",
                                 null, this.getApplicationContext(), AudioCacheService.class);
                           downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                           downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                           startService(downloadIntent);
                        }

                        return true;
                     }
                  }
               }
               break;
            }
            case 13: {
               // Cancelling needs the bound cache service; without it the case breaks.
               if(currentPlaylist != null && audioCacheService != null) {
                  AudioItem audioItem = currentPlaylist.getItem(pos);
                  if(audioItem != null) {
                     audioCacheService.cancelDownload(audioItem.uri);

                     return true;
                  }
               }
               break;
            }
            case 19: {
               // Delete file's content on device
               if(currentPlaylist != null) {
                  AudioItem audioItem = currentPlaylist.getItem(pos);
                  if(audioItem != null) {
                     // Deletes the cached file through the bound service or a DELETE intent.
                     if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                     } else {
                        Intent deleteIntent = new Intent(
                              "com.mivorio.dev614544.app620622.AudioCache.action.DELETE",
                              null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                     }

                     return true;
                  }
               }
               break;
            }
            case 4: {
               if (shareMenuEnabled) {
                  if (currentPlaylist != null) {
                     AudioItem audioItem = currentPlaylist.getItem(pos);
                     Intent shareIntent = null;

                     if (audioItem != null) {
                        // Describes the chosen item; an empty description falls back to the app
                        // name.
                        String shareText = describeNowPlaying(audioItem);

                        if (shareText.length() == 0) {
                           String appName = AppInfo.getAppName(this, accentColor);
                           shareText = getString(R.string.listening_to, appName);
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                     } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     }

                     if (shareIntent != null) {
                        startActivity(shareIntent);

                        return true;
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
               }
               break;
            }
            // Sound commands run only when enabled: with settings write access the storage check
            // follows, otherwise write access is requested first.
            case 2: {
               if (notificationMenuEnabled) {
                  if (canWriteSettings()) {
                     requestSetTrackSound(2, pos);
                  }
                  else {
                     requestWriteSettingsPermission(2, pos);
                  }
                  return true;
               }
               break;
            }
            case 1: {
               if (ringtoneMenuEnabled) {
                  if (canWriteSettings()) {
                     requestSetTrackSound(1, pos);
                  }
                  else {
                     requestWriteSettingsPermission(1, pos);
                  }
                  return true;
               }
               break;
            }
            case 3: {
               if (alarmMenuEnabled) {
                  if (canWriteSettings()) {
                     requestSetTrackSound(3, pos);
                  }
                  else {
                     requestWriteSettingsPermission(3, pos);
                  }
                  return true;
               }
               break;
            }
            default: {
               return super.onContextItemSelected(item);
            }
         }
         return true;
      }
      return super.onContextItemSelected(item);
   }

   private boolean canWriteSettings() {
      // Before Android M no runtime check exists and writing settings counts as allowed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         if (!Settings.System.canWrite(this)) {
            return false;
         }
      }

      return true;
   }

   private void setTrackSound(int trackIndex, int soundType) {
      // Needs mounted external storage, a valid index and a playlist item. Live streams are
      // refused, and so is a ringtone on a device without telephony; any other request goes to
      // SetRingtoneService.
      String state = Environment.getExternalStorageState();
      boolean isExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
      if (isExternalStorageAvailable) {
         Playlist audioListData = playlist;
         if (audioListData != null) {
            AudioItem item = null;
            if (audioListData.isValidIndex(trackIndex)) {
               item = audioListData.getItem(trackIndex);
            }
            if (item != null) {
               if(item.type.isLiveStream()) {
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
               }
               else if(!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               }
               else {
                  Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                  ringtoneIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", audioListData.folder);
                  ringtoneIntent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", soundType);
                  startService(ringtoneIntent);
               }
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Maps the three RingtoneManager types to display names; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      int id;
      switch (soundType) {
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }
      return getString(id);
   }

   @Override
   public final void onItemClick(int trackIndex) {
      if(trackIndex < 0) {
         return;
      }

      playTrack(trackIndex);

      // Log track selection in analytics report
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   private void playTrack(int trackIndex) {
      // The activity's playlist moves to the track even when the adapter or service is missing and
      // no playback starts.
      if(playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      AudioItem audioItem = null;
      if (adapter != null) {
         audioItem = adapter.getItem(trackIndex);
      }

      // Playback needs both an adapter item at that index and a service; the service gets the
      // playlist before the play intent.
      if ((audioItem != null) && (audioService != null)) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 3;
         audioService.setAutoStart(false);

         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);

         startService(playIntent);

         // Clearing the cached title view makes the next refresh rewrite the title for the new
         // track.
         trackTitleView = null;

         // If the service is not bound yet, it is bound with the same play intent and the controls
         // refresh once it connects.
         if (!serviceBound) {
            serviceStartRequested = true;
            bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
         }
         else {
            refreshPlaybackUi();
         }
      }
   }

   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int selectedIndex) {
      if((playlist != null) && playlist.isValidIndex(selectedIndex)) {
         AudioItem item = playlist.getItem(selectedIndex);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationMenuEnabled) {
            menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
         }

         if (alarmMenuEnabled) {
            menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareMenuEnabled) {
            menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
         }
      }
   }

   private boolean hasTelephony() {
      // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports none.
      TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
      if ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Builds "title (album, artist, year)" from the non-empty parts, adds the URI for remote items,
    * and uses the URI alone when there is no title. For example, title "Song", album "Live" and
    * artist "Band" give "Song (Live, Band)".
    */
   private String describeNowPlaying(AudioItem audioItem) {
      String shareText = "";

      if(audioItem != null) {
         String title = audioItem.title;
         if (title != null && title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;

            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);

            if(hasAlbum || hasArtist || hasYear) {
               title = title + " (";
               if(hasAlbum) {
                  title += album;
                  if(hasArtist) {
                     title += ", " + artist;

                     if(hasYear) {
                        title += ", " + year;
                     }
                  }
                  else if(hasYear) {
                     title += ", " + year;
                  }
               }
               else if(hasArtist) {
                  title += artist;

                  if(hasYear) {
                     title += ", " + year;
                  }
               }
               else if(hasYear) {
                  title += year;
               }
               title += ")";
            }
            shareText = title;

            // Add link if the audio file is shareable
            if(audioItem.isRemote()) {
               if(shareText.length() > 0) {
                  shareText += " ";
               }
               shareText += audioItem.uri;
            }
         }
         else {
            String uri = audioItem.uri;
            if((uri != null) && (uri.length() > 0)) {
               shareText = audioItem.uri;
            }
         }
      }

      // The text is wrapped in the listening_to string, or empty when there is nothing to describe.
      return (shareText.length() > 0) ? getString(R.string.listening_to, shareText) : "";
   }

   /**
    * -1 reads the control color from the toolbar theme; if no theme is set, the previous color is
    * kept. The swatch color is derived from the theme's accent, and the control icons and texts
    * are tinted.
    */
   private void applyToolbarColors(int tint) {
      if (tint == -1) {
         int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            tint = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));

            toolbarThemeColor = tint;
         }
      } else {
         toolbarThemeColor = tint;
      }

      toolbarSwatchColor = toolbarThemeColor;
      int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         toolbarSwatchColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarThemeColor);
      }

      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null) {
         // SRC_IN replaces the icon's colors with the tint while keeping its shape.
         playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(toolbarThemeColor);
      }

      TextView time = (TextView) findViewById(R.id.time_current);
      if (time != null) {
         time.setTextColor(toolbarThemeColor);
      }

      ImageView stopView = (ImageView) findViewById(R.id.stop);
      if (stopView != null) {
         stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
      }
   }

   @Override
   protected void onToolbarSwatchReady(int swatch, int textColor) {
      if (swatch != -1) {
         this.toolbarColor = swatch;
         LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }

      applyToolbarColors(textColor);
   }

   private void refreshPlaybackUi() {
      // Runs only while the service plays this playlist: it sets the title if the view is not
      // cached, shows the position and restarts the progress loop when playing.
      if((audioService != null) && isPlaybackActive()) {
         if(audioService.isActive()) {
            if (trackTitleView == null) {
               setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            if (position != -1) {
               String currentTime = TimeFormatter.format(position);
               setTimeText(currentTime);
            } else {
               setTimeText("0:00");
            }
            if (audioService.isPlaying() && (timeCurrentView != null)) {
               timeCurrentView.removeCallbacks(progressRunnable);
               timeCurrentView.postDelayed(progressRunnable, 1000);
            }
         }
         else {
            setTimeText("0:00");
         }

         // Show playing or paused button
         boolean isPlaying = audioService.isPlaying();
         updatePlayPauseButtons(isPlaying);
      }
   }

   private boolean isPlaybackActive() {
      // True only when both exist and the service holds the same playlist as the activity.
      if((audioService != null) && (playlist != null)) {
         return playlist.isSamePlaylist(audioService.getPlaylist());
      }
      else {
         return false;
      }
   }

   private void updatePlayPauseButtons(boolean isPlaying) {
      // Playing counts only for this playlist; for example, a service playing another list still
      // shows the play button here.
      isPlaying = isPlaying && isPlaybackActive();

      // Hide play button while audio is playing
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         } else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      // Show pause button only while audio is playing
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         } else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * Blinking keeps running until stopBlinking is called.
    */
   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   private void stopBlinking() {
      // Visibility is restored after stopping, so a blink does not leave the time hidden.
      if (blinkTimer != null && timeCurrentView != null) {
         blinkTimer.stop();
         timeCurrentView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Finds the view on first use and ignores the text while the layout has none.
    */
   private void setTimeText(String text) {
      if (timeCurrentView == null) {
         timeCurrentView = (TextView) findViewById(R.id.time_current);
      }
      if (timeCurrentView != null) {
         timeCurrentView.setText(text);
      }
   }

   private void setTrackTitle(String title) {
      // The text is recorded even when the view is missing, so it is still saved and restored.
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void updateRefreshMenuItem() {
      // With the menu item known, its action view is expanded as progress; otherwise the flag
      // defers it until the menu is created.
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshSpinning = false;
      } else {
         refreshSpinning = true;
      }
   }

   private void hideRefreshMenuItem() {
      // Collapses the progress and clears any deferred request.
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshSpinning = false;
   }

   /**
    * Both buttons call the same listener, which tells them apart by the which argument; back or
    * touch outside goes to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
   }

   @Override
   public void onDelayedAdLoad() {
      // Reloads the content ad into the same layout as onCreate.
      super.onDelayedAdLoad();

      LinearLayout adLayout = (LinearLayout)findViewById( R.id.contentAdLayout );
      AdHelper.loadContentAd(this, adLayout);
   }

   private boolean isNewHtml(String html) {
      // A null URI is never new, so no lookup starts for it.
      return html != null && !html.equals(lastBadHtml);
   }

   private void showToast(String text) {
      // Empty or null text shows nothing.
      if((text != null) && (text.length() > 0)) {
         if(toast == null) {
            // The one Toast is reused, so quick toggles replace its text instead of stacking.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if(toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }
}
