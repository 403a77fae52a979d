/*
 * Runs a radio-style player screen that lists playlist tracks in a RecyclerView, binds to
 * AudioService for playback and mirrors its state in the play, pause and stop controls, the
 * elapsed-time text and the track title. The playlist is built straight from resource arrays, or,
 * when it is expandable, comes from Radio173198_PlaylistManager, which is sent LOAD, EXPAND or
 * SAVE intents and answers through local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the audio service and registers three local receivers, and onStop saves the playlist and
 * undoes both. When the service connects, playerConnection hands it the playlist and starts any
 * requested autoplay. Context menu items carry the action in the group id and the track index in
 * the item id; they drive ringtone setting (with storage and write-settings permission steps),
 * sharing, cache downloads and the track info dialogs 2 and 3, whose state is saved in
 * onSaveInstanceState and read back in onCreate.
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
 * Serves as the click listener for the control buttons and as the adapter's item click and context
 * menu callbacks, so taps and long presses on list rows come back to this activity.
 */
public class Radio173198 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  private static boolean enabledByDefault = true;
  /**
   * Static, so every instance shares one helper; isParentReachable passes it this activity and the
   * "material" argument.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * Both permission fields are set together by requestSetRingtone and
   * requestWriteSettingsPermission and go back to -1 when the flow ends by denial, cancel or
   * completion; onActivityResult retries only while both are set.
   */
  private int permissionRequestCode = -1; // context menu action that asked for the permission
  private int pendingPermissionCode = -1; // track index the pending permission request is for
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  /**
   * Replaced in onStart with the value read from PodcastPreferences.
   */
  private PlayerType streamType = PlayerType.STREAM;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private String statusText;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means not read yet; onCreate fills it from AppInfo, and the share fallbacks pass it to
   * AppInfo.getAppName.
   */
  int accentColor = -1;
  /**
   * Set by onToolbarSwatchReady and used as the background of the music controls layout.
   */
  private int toolbarColor;
  private Toast toast = null;
  /**
   * OR with zero leaves the other operand unchanged, so this starts as 0xDFFFFFFF, the same as
   * controlColorDark; applyThemeColor overwrites both.
   */
  private int controlColor = 0x000000 | 0xDFFFFFFF;
  private int controlColorDark = 0xDFFFFFFF;
  /**
   * These four flags decide which context menu entries onCreateItemContextMenu adds and whether
   * onContextItemSelected acts on them; with the values here only sharing is offered.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  /**
   * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
   */
  private boolean shareVisible = true;
  /**
   * True when the track arrays need the playlist manager; chooses loading over building from
   * resources in onCreate, and controls saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  private boolean autoPlayOnStart;
  /**
   * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it and
   * drops refreshMenuItem.
   */
  private boolean refreshNeeded;
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh animation requested before the options menu existed, so onCreateOptionsMenu
   * can start it once refreshMenuItem is found; it survives re-creation through the saved state.
   */
  private boolean progressWhenReady;
  /**
   * Flipped on each blinker tick to alternate the visibility of the elapsed time.
   */
  private boolean blinkVisible = false;
  private boolean cacheBound;
  private AudioCacheService cacheService;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean configChanging;
  /**
   * Created with the activity, so posted runnables run on the thread that built the activity;
   * showTrackInfo and onPrepareDialog use it to close or open dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate, or -1 when no display was returned.
   */
  private int rotation = -1;
  /**
   * Index of a track to start once the service and playlist are both ready; read from the
   * "AutoPlayTrack" extra on a fresh start only, and -1 means none.
   */
  private int autoPlayTrack = -1;
  /**
   * True while the track info dialog (id 2) is meant to be open; its OK button and cancel clear
   * it, and it is saved and restored with the instance state.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info dialog's description, saved in onSaveInstanceState and reapplied
   * by onPrepareDialog.
   */
  int trackInfoScrollY;
  private View trackInfoView;
  /**
   * Track whose info is being fetched; set before showing progress dialog 3, cleared once a result
   * or failure arrives, and saved as a parcelable so a re-created activity resumes the fetch.
   */
  AudioItem pendingTrack;
  /**
   * The running info lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of a stream that gave no usable info; volatile makes a write from any thread visible to
   * the UI thread reading it in hasNewHtml.
   */
  volatile String lastBadHtml;
  private Playlist playlist;
  private MetadataTask2 playlistLoader;
  private CacheSyncTask cacheSyncTask;
  private SeekBar seekBar;
  private AudioService audioService;
  /**
   * serviceBinding marks a bindService call whose connection has not yet been made; serviceBound
   * marks a live connection. onStop unbinds when either is set.
   */
  private boolean serviceBinding;
  private boolean serviceBound;

  // Toggles the current time display to make it blink while playback is paused
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick toggles the time text between VISIBLE and INVISIBLE; stopBlinking forces it back
      // to VISIBLE so a stop mid-cycle never leaves it hidden.
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // Updates the time elapsed once a second while playing
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself one second later only while the service reports playing, so the loop
      // ends on its own after pause or stop and updatePlaybackUi must restart it.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none; the seek bar receives that -1 unchanged
          // and the text shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, /*milliSeconds*/1000);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(this, /*milliSeconds*/1000);
          }
        }
      }
    }
  };

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through serviceRef; audioService can still be null after
      // this, and the steps below check it before use.
      ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Refreshes the controls from the service before the playlist handoff, so a screen reopened
      // during playback shows the right buttons and time at once.
      updatePlaybackUi();

      // Resumes the blinking time when the service is paused on this screen's playlist.
      if (audioService != null && isPlayingThisPlaylist()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          // The service has no playlist yet, so give it ours
          audioService.setPlaylist(playlist);
          // Player type 3 is the value this screen passes on every playlist handoff and play
          // intent.
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSamePlaylist(audioPlaylist)) {
          // use the service's copy, since it knows what is currently playing
          playlist = audioPlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioPlaylist);
          }
        }
        // Start a track that was requested by the starting intent, or the first one
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this reads stopped, or paused on another playlist. Paused
        // on this same playlist gives false and nothing is restarted.
        boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist;
        // An explicit track from the intent wins over plain autoplay; both flags are cleared even
        // when playback was not allowed, so refreshList or a later connection does not retry.
        if (autoPlayTrack >= 0) {
          if (canAutoPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayOnStart = false;
        }
        else if (autoPlayOnStart) {
          if (canAutoPlay) {
            playTrack(/*track*/0);
          }
          autoPlayOnStart = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;
      // Fills cacheService from the binder; once it is set, the context menu actions call it
      // directly instead of starting the cache service with an intent.
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // Passes the shared cache file name first and then this screen's own cache file to
      // loadAndMerge.
      cacheService.switchFile("audio_cache.dat");
      cacheService.loadAndMerge("Radio173198_cache.dat");
    }
    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Drops the loader along with the cache connection.
      playlistLoader = null;
    }
  };

  /**
   * Describe the specified track item in a user-friendly way for a share message etc.
   * @param audioItem the track item
   * @return the description
   */
  private String describeTrack(AudioItem audioItem) {
    // Builds "title (album, artist, year)" leaving out empty parts. Title "T", artist "B", no
    // album or year gives "T (B)". Remote items get " " plus their uri appended. The result is
    // wrapped in the listening_to string, or empty when there is nothing to describe.
    String description = "";
    // A null item or one with neither title nor uri yields "", which the callers replace with
    // their own fallback text.
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {

        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;

        // An empty string counts the same as null for each of the three optional parts.
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);

        // Example: title "T", album "A", year "Y" and no artist gives "T (A, Y)"; title alone
        // gives "T".
        if (hasAlbum || hasArtist || hasYear) {
          description = title + " (";
          if (hasAlbum) {
            description += album;
            if (hasArtist) {
              description += ", " + artist;
            }
            if (hasYear) {
              description += ", " + year;
            }
          }
          else if (hasArtist) {
            description += artist;
            if (hasYear) {
              description += ", " + year;
            }
          }
          else if (hasYear) {
            description += year;
          }
          description += ")";
        }
        else {
          description = title;
        }
        if (audioItem.isRemote()) {
          // add the track's address too
          if (description.length() > 0) {
            description += " ";
          }
          description += audioItem.uri;
        }
      }
      else if (audioItem.uri != null && audioItem.uri.length() > 0) {
        description = audioItem.uri;
      }
    }

    return (description.length() > 0 ? getString (R.string.listening_to, description) : "");
  }

  /**
   * Sets the track as ringtone, notification or alarm sound, asking for storage permission first if needed.
   * @param requestCode context menu action: 1 ringtone, 2 notification sound, 3 alarm sound
   * @param position index of track in playlist
   */
  private void requestSetRingtone(int requestCode, int position) {
    // Stores the action and track before any branch so the dialog, onRequestPermissionsResult and
    // onActivityResult can all find them later.
    permissionRequestCode = requestCode;
    pendingPermissionCode = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // The platform asks for a rationale when the user has already refused once; the dialog
      // explains, and only OK asks again.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // explain why the permission is needed, then ask for it again
        showPermissionDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                  // The stored action (1, 2 or 3) doubles as the permission request code, so
                  // onRequestPermissionsResult can map it back to the ringtone type.
                  ActivityCompat.requestPermissions(Radio173198.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                  break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                  permissionRequestCode = -1;
                  pendingPermissionCode = -1;
                  break;
                }
                default:
                  permissionRequestCode = -1;
                  pendingPermissionCode = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              permissionRequestCode = -1;
              pendingPermissionCode = -1;
            }
          }
        );
      }
      else {
        // First request: asks directly, and the result comes back through
        // onRequestPermissionsResult with the same code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }
    }
    else {
      // permission has already been granted
      switch (requestCode) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Nothing is pending after a direct set, so both fields are cleared here.
      permissionRequestCode = -1;
      pendingPermissionCode = -1;
    }
  }

  /**
   * Loads the playlist from local storage.
   * @param maxAgeMillis Max age of file in milliseconds
   */
  private void loadPlaylist(long maxAgeMillis) {
    // Asks the playlist manager service to read the saved JSON playlist if it is no older than
    // maxAgeMillis; the answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
    // PlaylistManagerReceiver expand the playlist from resources instead.
    Intent playlistIntent = new Intent("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.action.LOAD", null, this, Radio173198_PlaylistManager.class);
    playlistIntent.putExtra(
      "com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME",
      "Radio173198_playlist.json"
    );
    playlistIntent.putExtra(
      "com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS",
      maxAgeMillis
    );
    startService(playlistIntent);
  }

  /**
   * Delivers a stream info result: it clears the task and pending track at once, then on the
   * handler closes progress dialog 3, fills the trackInfo fields and opens dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
    trackInfoTask = null;
    pendingTrack = null;
    // handler is final and set at construction, so this check only guards against a missing
    // handler.
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3 /*TRACK_INFO_PROGRESS_DIALOG_ID*/);
          String carriageReturn = System.getProperty("line.separator");
          // A reference comparison: only null or the very object TrackInfo2.empty() returns counts
          // as no info.
          if (info == null || info == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          else {
            // A non-empty song title goes under the item title after two line separators.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + carriageReturn + carriageReturn + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // Builds the status text from streamStatus (non-zero reads as online) plus listener
            // counts and bitrate, one line each.
            trackInfoShoutcast = (info.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
              + carriageReturn + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
              + carriageReturn + getString(R.string.metadata_peak_listeners, info.peakListeners)
              + carriageReturn + getString(R.string.metadata_max_listeners, info.maxListeners)
              + carriageReturn + getString(R.string.metadata_bitrate, info.bitrate);
          }
          // Blank artist, album and year make onPrepareDialog hide those rows for streams.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2 /*TRACK_INFO_DIALOG_ID*/);
          // Remembers a uri that gave no info, so hasNewHtml returns false for it and the next
          // request skips the network lookup.
          if (info == null || info == TrackInfo2.empty()) {
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument;
   * back-press or outside-touch dismissal goes to the cancel listener instead.
   */
  private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(rationale).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Flips the visibility of the Play and Pause buttons if necessary, so the correct one shows at the right time
   * @param isPlaying true if playing, or false if paused or stopped
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    // A service that is playing another playlist still shows Play here, since the controls reflect
    // only this screen's playlist.
    isPlaying = isPlaying && isPlayingThisPlaylist();
    // show correct controls for what *this* player is now doing
    if (playButton == null) {
      // Looked up lazily because onStop drops view references and the controls come from an
      // inflated stub.
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False for a null uri or for the one recorded in lastBadHtml; onPrepareDialog then shows basic
   * info without a network lookup.
   */
  private boolean hasNewHtml(String uri) {
    return (uri != null && !uri.equals(lastBadHtml));
  }

  /**
   * Asks the user to grant the permission to write system settings.
   * @param requestCode context menu action: 1 ringtone, 2 notification sound, 3 alarm sound
   * @param position index of track in playlist
   */
  private void requestWriteSettingsPermission(int requestCode, int position) {
    // Stores the pending action and track, because the system settings screen returns through
    // onActivityResult with request code 50 and nothing else.
    permissionRequestCode = requestCode;
    pendingPermissionCode = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package: uri opens the write-settings page for this application package.
              settingsIntent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
              startActivityForResult(settingsIntent, 50);
              break;
            }
            case DialogInterface.BUTTON_NEGATIVE: {
              permissionRequestCode = -1;
              pendingPermissionCode = -1;
              break;
            }
            default:
              permissionRequestCode = -1;
              pendingPermissionCode = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          permissionRequestCode = -1;
          pendingPermissionCode = -1;
        }
      }
    );
  }

  /**
   * Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
   */
  private void attachPlaylistToService(Playlist newPlaylist) {
    // Nothing happens without a connected service or a new playlist.
    if (audioService != null && newPlaylist != null) {
      Playlist audioServicePlaylist = audioService.getPlaylist();
      if (audioServicePlaylist != null) {
        Playlist.prepare();
        // If the service already holds a playlist equal to this screen's current one, its index is
        // left alone; otherwise the new playlist must be the same list as the service's, or the
        // method returns without handing it over.
        if (!audioServicePlaylist.isEqualTo(playlist)) {
          if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when the item at it matches the item the service
          // is playing; otherwise the playing item is looked up in the new playlist, first as an
          // item, then by uri.
          int track = audioServicePlaylist.getCurrentIndex();
          if (track == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(track), audioService.getCurrentItem())) {
            // The current track did not match, so look it up in the new playlist
            AudioItem compare = audioService.getCurrentItem();
            if (compare != null) {
              track = newPlaylist.indexOf(compare);
              if (track == -1) {
                track = newPlaylist.indexOfUri(compare.uri);
              }
            }
            else {
              track = -1;
            }
          }
          // An index of -1 or one past the end leaves the new playlist's own current index as it
          // was.
          if (newPlaylist.isValidIndex(track)) {
            newPlaylist.setCurrentIndex(track);
          }
        }
        // Carries the service's playback state into the playlist before the service receives it.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Shows a short message in a temporary popup.
   * @param text Message to display
   */
  private void showToast(String text) {
    // Reuses one Toast object, created on first use, for every message; null or empty text shows
    // nothing.
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * blinker is set at construction, so this starts the blinking timer whenever it is called.
   */
  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // Both the timer stop and the VISIBLE reset are skipped while currentTimeView has not been
    // looked up.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Puts the seek bar at 0 and the time text at 0:00, looking up the seek bar first if onStop had
   * cleared it.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(/*progress*/0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Writes the mode to both this screen's playlist and the service's copy, then saves it under
   * "PLAYLIST_MODE"; commit writes synchronously on the calling thread.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString("PLAYLIST_MODE", mode.name());
        prefsEdit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service receives the mode through its setter while the local playlist field is set
   * directly; the value is stored under "REPEAT_MODE", though the playlist receivers reset repeat
   * to OFF on each load.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor prefsEdit = prefs.edit();
      if (prefsEdit != null) {
        prefsEdit.putString("REPEAT_MODE", mode.name());
        prefsEdit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Background pass over the playlist that reconciles each track's cache entry with the file on
   * disk and, when the service is connected, with playback; it returns whether anything changed.
   * activity must be assigned before execute, since doInBackground reads it without a check.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio173198 activity;
    @Override
    protected void onCancelled() {
    }
    @Override
    protected Object doInBackground(Object[] params) {
      boolean notifyDataSetChanged = false;
      // Without a playlist or cache service nothing is checked and the result is false.
      if (activity.playlist != null && activity.cacheService != null) {
        // When storage is unavailable every canLoad below is false, so flagged entries lose their
        // cached flag and DOWNLOADED ones go back to NONE.
        boolean storageAvailable = NetworkState.isStorageAvailable();
        boolean canPreload = NetworkState.isDownloadAllowed();
        if (activity.audioService != null) {
          // Bring the cache state of every track in line with its file and with the playback state
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // For another playlist the current item is AudioItem.empty(), and every later use of
          // isCurrentTrack is also gated on isCurrentPlaylist.
          AudioItem current = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
          int trackCount = activity.playlist.size();
          for (int index = 0; index < trackCount; ++index) {
            // Cancellation is checked once per track, so onStop's cancel ends the loop at the next
            // item.
            if (isCancelled()) {
              break;
            }
            AudioItem track = activity.playlist.getItem(index);
            if (track != null) {
              String itemUri = track.uri;
              boolean isCurrentTrack = track.matches(current);
              if (activity.cacheService.isDownloaded(itemUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                // An entry flagged cached whose file name is empty or whose file no longer exists
                // loses the flag.
                if (cacheItem.cached) {
                  boolean validateOnLoad = storageAvailable;
                  boolean canLoad = (validateOnLoad && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                  if (!canLoad) {
                    activity.cacheService.setCached(itemUri, false);
                    notifyDataSetChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validateOnLoad = storageAvailable;
                  boolean canLoad = (validateOnLoad && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                  if (canLoad) {
                    activity.cacheService.setCached(itemUri, true);
                  }
                  else {
                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                  notifyDataSetChanged = true;
                }

                // Start queued downloads, and mark tracks that are no longer playing as stopped
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued downloads start only when downloading is allowed, and never for live
                // streams or items that are not downloadable.
                if (canPreload && cacheState == CacheItem.CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.cacheService.downloadFile(track.uri);
                  }
                }
                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                  // A track still marked PLAYING or STREAMING that is not the one now playing is
                  // marked STOPPED.
                  if (!isCurrentPlaylist || !isCurrentTrack) {
                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                    notifyDataSetChanged = true;
                  }
                }
              }
              if (isCurrentPlaylist && isCurrentTrack) {
                // For the current track, reflect the playback state.
                CacheItem.CacheState playbackState;
                // Playing maps to STREAMING or PLAYING depending on isStreaming, paused to PAUSED.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    playbackState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    playbackState = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (activity.audioService.isPaused()) {
                  playbackState = CacheItem.CacheState.PAUSED;
                }
                else {
                  // A current track that is neither playing nor paused keeps its cache state, and
                  // the change flag stays as it was.
                  continue;
                }
                activity.cacheService.setStatus(itemUri, playbackState);
                notifyDataSetChanged = true;
              }
            }
          }
        }
        else {
          // Without the audio service only the file checks run; no downloads start and no playback
          // states are written.
          int trackCount = activity.playlist.size();
          for (int index = 0; index < trackCount; ++index) {
            if (isCancelled()) {
              break;
            }
            AudioItem track = activity.playlist.getItem(index);
            if (track != null) {
              String itemUri = track.uri;
              if (activity.cacheService.isDownloaded(itemUri)) {
                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                if (cacheItem.cached) {
                  boolean validateOnLoad = storageAvailable;
                  boolean canLoad = (validateOnLoad && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                  if (canLoad) {
                    // A cached entry whose file is present needs no change, so continue skips
                    // setting the change flag.
                    continue;
                  }
                  activity.cacheService.setCached(itemUri, false);
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validateOnLoad = storageAvailable;
                  boolean canLoad = (validateOnLoad && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                  if (canLoad) {
                    activity.cacheService.setCached(itemUri, true);
                  }
                  else {
                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                  }
                }
                else {
                  continue;
                }
                notifyDataSetChanged = true;
              }
            }
          }
        }
      }
      // The flag is returned boxed because AsyncTask works with Object results here.
      return new Boolean(notifyDataSetChanged);
    }
    @Override
    protected void onPostExecute(Object result) {
      Boolean notifyDataSetChanged = (Boolean) result;
      // onPostExecute runs on the UI thread, so the adapter is refreshed there, and only when the
      // pass finished uncancelled and changed something.
      if (!isCancelled() && notifyDataSetChanged && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Looks up the time view lazily, since onStop does not keep it across restarts and the controls
   * come from a stub.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void applyThemeColor(int refColor) {
    // -1 means no swatch: the control color comes from the toolbar theme, and if there is no theme
    // it keeps its previous value.
    if (refColor == -1) {
      // use the control color of the toolbar theme
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        controlColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeId));
      }
    }
    else {
      controlColor = refColor;
    }

    // The dark variant starts equal to the control color and becomes the theme's accent color when
    // a toolbar theme is found.
    controlColorDark = controlColor;
    int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      controlColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
    }

    // Tint the controls with the control color
    ImageView playImageView = (ImageView) findViewById(R.id.play);
    if (playImageView != null) {
      playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
    if (pauseImageView != null) {
      pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(controlColor);
    }
    // This local variable shadows the field, so the field is not set here.
    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(controlColor);
    }
    ImageView stopImageView = (ImageView) findViewById(R.id.stop);
    if (stopImageView != null) {
      stopImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private void setRingtone(int position, int ringtoneType) {
    // The checks run in order: external storage mounted, playlist present, valid index, not a live
    // stream, and for the ringtone type a phone radio; each failure shows a long toast and stops.
    String state = android.os.Environment.getExternalStorageState();
    if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
      AudioItem track = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          track = playlist.getItem(position);
        }
        else {
          track = null;
        }
        if (track != null) {
          if (track.type.isLiveStream()) {
            String typeName = ringtoneTypeName(ringtoneType);
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
            return;
          }
          // Without a phone radio only the ringtone type is refused; notification and alarm sounds
          // continue.
          if (!hasTelephony()) {
            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
              return;
            }
          }

          // start the service that copies the file and sets it as the sound
          Intent intent = new Intent(this, SetRingtoneService.class);
          // The service gets the item, the playlist folder and the sound type; it reports back
          // through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver listens for.
          intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", track);
          intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      String typeName = ringtoneTypeName(ringtoneType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Stores the text in statusText as well, so it can be saved with the instance state and compared
   * with "no track" by the service receiver.
   */
  private void setTrackTitle(String statusText) {
    this.statusText = statusText;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText (statusText);
    }
  }

  /**
   * Begins playing the specified zero-based track index in the current playlist
   * @param position The zero based track index in the current playlist
   */
  private void playTrack(int position) {
    // Positions the playlist first, so the service receives it already pointing at the chosen
    // track.
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    // The item comes from the adapter, so nothing plays before refreshList has installed one;
    // recyclerView itself must be set.
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(position) : null);
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      // The PLAY intent carries the track index; starting the service keeps it running independent
      // of the binding.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra(
        "com.mivorio.dev614544.app620622.extra.TRACK_INDEX",
        position
      );
      startService(intent);
      // Clearing the view makes updatePlaybackUi look it up again and show the service's now
      // playing text, since that method sets the title only when the view reference is null.
      trackTitleView = null;
      // if the service isn't bound yet, bind to it now
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      // already bound, so update the user interface right now
      updatePlaybackUi();
    }
  }
  /**
   * Each entry's group id is the action and its item id is the track index, the pairing
   * onContextItemSelected decodes.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem audioItem = playlist.getItem(index);
    if (audioItem != null) {
      menu.setHeaderTitle (audioItem.title);
      // Track info is offered only when the index resolves to an item.
      menu.add(/*track info*/6, index, /*order*/0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry is offered only when hasTelephony() is true, matching the check in
    // setRingtone.
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(/*ringtone*/1, index, /*order*/0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(/*notification sound*/2, index, /*order*/0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(/*alarm sound*/3, index, /*order*/0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(/*share*/4, index, /*order*/0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Returns the analytics event name for this activity type
   */
  private static String getEventName() {
    // "Radio" lowercased plus '_' and "event" gives "radio_event".
    return "Radio".toLowerCase() + '_' + "event";
  }

  /**
   * A named preference file shared by name, apart from getPreferences, which holds this activity's
   * list position and player state.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Returns the shuffle mode used for this player's playlist.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    // Resolves the mode from this screen's playlist, then from the service, and falls back to
    // SEQUENTIAL when neither is available.
    Playlist.ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else {
        if (audioService != null) {
          mode = audioService.getShuffleMode();
        }
        else {
          mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return mode;
  }

  /**
   * Saves the list scroll position and the current track to the preferences.
   */
  private void savePlaybackState() {
    // Nothing is saved until the layout manager exists.
    if (layoutManager != null) {
      int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, so the top of the list is stored instead.
      if (itemIndex == -1) {
        itemIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor prefsEdit = prefs.edit();
        if (prefsEdit != null) {
          prefsEdit.putInt("listIndex", itemIndex);
          // The player state and current track are written only when a playlist exists;
          // refreshList reads back only "listIndex".
          if (playlist != null) {
            prefsEdit.putString("playerState", playlist.playerState.name());
            prefsEdit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          prefsEdit.commit();
        }
      }
    }
  }

  /**
   * Maps the three RingtoneManager types to display names for error toasts; setRingtone, the only
   * caller, passes only those three, and any other value throws.
   */
  private String ringtoneTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
    }
    return getString(resId);
  }

  /**
   * Asks the playlist manager to expand the playlist and save it afterwards.
   */
  private void expandPlaylist() {
    // Builds an empty playlist template with the path, modes and owner class, hands it over
    // through the manager's static setter, then sends EXPAND with the four resource array ids; the
    // manager saves after expanding and replies with PLAYLIST_EXPANDED.
    Intent playlistIntent = new Intent("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173198_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.path = "Radio173198/radio_playlist_620622_614544_173198";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio173198_PlaylistManager.setCurrentPlaylist(builder.build());
    playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173198_track_files);
    playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173198_track_titles);
    playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173198_track_descriptions);
    playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173198_track_types);
    playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173198_playlist.json");
    playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(playlistIntent);
    // Starts the refresh animation now, or defers it through progressWhenReady when the menu is
    // not built yet.
    startRefreshAnimation();
  }

  /**
   * Puts the current playlist into the list, restores the scroll position and starts autoplay if requested.
   */
  private void refreshList() {
    // Without the list view, neither the adapter nor autoplay is touched.
    if (recyclerView == null) {
      return;
    }
    // The first call creates the adapter with this activity as its click and context menu
    // listener; later calls only swap in the new playlist object.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173198));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Restores the scroll position saved by savePlaybackState, defaulting to the top.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // The same autoplay rule as in playerConnection: stopped, or paused on another playlist. A
    // pending track index is used first, then plain autoplay of track 0; both need the playlist
    // and service.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Without a plain autoplay request the method returns, and autoPlayOnStart is already
        // false.
        if (!autoPlayOnStart) {
          return;
        }
        boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
          playTrack(0);
        }
      }
      autoPlayOnStart = false;
    }
  }

  /**
   * True only when the service exists and its playlist is the same list as this screen's; most UI
   * updates and receivers check this first.
   */
  private boolean isPlayingThisPlaylist() {
    return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Write access to system settings needs an explicit grant from API 23 on; older versions have it
   * without asking.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * @return false only if the device reports that it has no phone radio, otherwise true
   */
  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony present, so only an explicit PHONE_TYPE_NONE
    // gives false.
    TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Starts an animation that indicates that a task is ongoing. This can
   * be used for example when the playlist is being refreshed.
   */
  private void startRefreshAnimation() {
    // Expanding the action view shows the refresh progress; without a menu item the request is
    // recorded for onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  /**
   * Stops the refresh animation now that the task has completed.
   */
  private void stopRefreshAnimation() {
    // Clears any deferred request as well, so a later menu creation does not restart the
    // animation.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Updates the user interface according to the state of the audio service.
   */
  private void updatePlaybackUi() {
    // Does nothing unless this screen's playlist is the one in the service.
    if (audioService != null) {
      if (isPlayingThisPlaylist()) {
        if (audioService.isActive()) {
          // The title is set only when the view reference is null, which is the case after
          // playTrack or onStop cleared it.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int currentPosition = audioService.getPosition();
          if (currentPosition != -1) {
            setCurrentTimeText(TimeFormatter.format(currentPosition));
          }
          else {
            setCurrentTimeText("0:00");
          }
          // Start the timer that updates the current time while playing
          if (audioService.isPlaying() && currentTimeView != null) {
            // Removing before posting keeps at most one updater pending on this view.
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.postDelayed(progressUpdater, /*milliSeconds*/1000);
          }
        }
        else {
          // An inactive service shows 0:00 while the buttons still follow isPlaying.
          setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  private void savePlaylist() {
    // Passes the current playlist through the manager's static setter and sends SAVE with the JSON
    // file name; the manager answers with PLAYLIST_SAVED.
    Intent playlistIntent = new Intent("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.action.SAVE", null, this, Radio173198_PlaylistManager.class);
    playlistIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173198_playlist.json");
    Radio173198_PlaylistManager.setCurrentPlaylist(playlist);
    startService(playlistIntent);
  }

  /**
   * Row taps with a negative position are ignored; others play that index.
   */
  @Override
  public void onItemClick(int position) {
    // Start playing the selected track in the background
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio173198_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared helper whether the parent can be reached, with the "material" argument.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // 50 is the request code used when opening the write-settings screen.
    switch (requestCode) {
      case 50:
        // returning from the write settings screen
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && pendingPermissionCode != -1) {
            // Re-enters requestSetRingtone, which may still ask for storage permission before
            // setting the sound.
            requestSetRingtone(permissionRequestCode, pendingPermissionCode);
          }
        }
        else {
          // The grant was not given, so the pending request is dropped.
          permissionRequestCode = -1;
          pendingPermissionCode = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int viewId = view.getId();
      // Play hands this playlist to the service and starts PLAY with the playlist's current index,
      // or 0 when there is no playlist.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;

          // Start the audio service and begin playing music
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra(
            "com.mivorio.dev614544.app620622.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0
          );
          intent.putExtra(
            "com.mivorio.dev614544.app620622.extra.PLAYER_TYPE",
            3
          );
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          // Pause and stop send the service its own action strings and do nothing when it is not
          // connected.
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        boolean playPrev = false;
        // Previous and next go to the service only when it is playing this playlist; otherwise
        // they just move the playlist selection and redraw the list.
        if (isPlayingThisPlaylist()) {
          playPrev = true;
        }
        if (playPrev) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        if (!playPrev) {
          if (playlist != null) {
            // only move the selection in the list
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next) {
        boolean playNext = false;
        if (isPlayingThisPlaylist()) {
          playNext = true;
        }
        if (playNext) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        if (!playNext) {
          if (playlist != null) {
            // only move the selection in the list
            playlist.advance(Playlist.AdvanceMode.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Toggles between SEQUENTIAL and SHUFFLE, showing a toast for the new mode.
        if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // A missing playlist or repeat mode counts as OFF; the cycle goes OFF, ONE_TRACK,
        // ALL_TRACKS, back to OFF.
        switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The context menu puts the track index in the item id and the action in the group id (see
    // onCreateItemContextMenu). An item id of -1 is not one of this list's items.
    int index = item.getItemId();
    if (index == -1) {
      return super.onContextItemSelected (item);
    }
    // The group id is the chosen action, the item id the track index
    switch (item.getGroupId()) {
      // Remembers the track and opens progress dialog 3; onPrepareDialog starts the actual lookup
      // for pendingTrack.
      case 6: // track info
        if (this.playlist != null) {
          AudioItem audioItem = this.playlist.getItem(index);
          if (audioItem != null) {
            pendingTrack = audioItem;
            showDialog(3 /*TRACK_INFO_PROGRESS_DIALOG_ID*/);
          }
        }
        // Each action case returns true whether or not it could act, so the selection never falls
        // through to the superclass.
        return true;
      case 1: // ringtone
        // Each sound action checks write-settings access first; without it the user goes through
        // the settings screen, and onActivityResult resumes the request.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestSetRingtone(1, index);
            return true;
          }
          requestWriteSettingsPermission(1, index);
          return true;
        }
        return true;
      case 2: // notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestSetRingtone(2, index);
            return true;
          }
          requestWriteSettingsPermission(2, index);
          return true;
        }
        return true;
      case 3: // alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestSetRingtone(3, index);
            return true;
          }
          requestWriteSettingsPermission(3, index);
          return true;
        }
        return true;
      case 4: // share
        if (shareEnabled) {
          Intent sendIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String trackInfo = describeTrack(audioItem);
              // An empty description falls back to the listening_to text with the app name.
              if (trackInfo.length() == 0) {
                trackInfo = getString(
                  R.string.listening_to,
                  AppInfo.getAppName(this, accentColor)
                );
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra( Intent.EXTRA_TEXT, trackInfo);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
            return true;
          }
        }
        return true;
      case 11: // download, then play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from IdGenerator.next(), so the play
            // intent and the reload intent stay separate.
            int requestCode = IdGenerator.next();
            // Builds a PLAY intent for the cache service to fire once the download finishes,
            // carrying the track index, player type 3, the playlist id, the manager's action
            // prefix, the title when present, and a pending intent that reloads the saved
            // playlist.
            Playlist currentPlaylist = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173198_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
            }
            Intent loadIntent = Radio173198_PlaylistManager.createLoadIntent(this, "Radio173198_playlist.json");
            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            // Without a play pending intent no download starts and an error toast is shown.
            if (playPendingIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A connected cache service is called directly; otherwise a DOWNLOAD intent with
            // autoplay set starts the service with the same pending intent.
            if (cacheService != null) {
              cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
            }
            else {
              // Make sure the cache service is running
              Intent serviceIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
              serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(serviceIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
            return true;
          }
        }
        return true;
      case 12: // download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Same as download-and-play but without autoplay; live streams and non-downloadable
            // items are skipped.
            if (cacheService != null) {
              cacheService.downloadFile(audioItem.uri);
            }
            else {
              // Make sure the cache service is running
              Intent serviceIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
              serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
              startService(serviceIntent);
            }
            return true;
          }
        }
        return true;
      case 13: // cancel download
        if (playlist != null) {
          // Cancelling needs the connected cache service; no intent fallback is sent.
          if (cacheService != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
              return true;
            }
          }
        }
        return true;
      // Groups 14 and 15 both start the chosen track.
      case 14:
      case 15:
        // Start playing the selected track in the background
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16: // pause
        if (audioService != null && playlist != null) {
          // Pause and stop act only when the chosen index is the current track of the playlist the
          // service is playing.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;
      case 17: // stop
        if (audioService != null && playlist != null) {
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            return true;
          }
        }
        return true;
      case 18: // reset the track's cache position
        if (audioService != null && playlist != null) {
          boolean handled = false;
          // For the current track the service position is reset as well; for other tracks only the
          // cache progress is set to 0, and only when the cache service is connected.
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.resetPosition();
            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(index), 0);
            }
            handled = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(index), 0);
            handled = true;
          }
          if (handled) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      case 19: // delete the cached file
        // A connected cache service deletes the file directly; otherwise a DELETE intent starts
        // the service to do it.
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            if (cacheService != null) {
              cacheService.deleteCachedFile(audioItem.uri);
              return true;
            }
            else {
              // Make sure the cache service is running
              Intent serviceIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
              startService(serviceIntent);
              return true;
            }
          }
        }
        return true;
      default:
        return super.onContextItemSelected(item);
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The superclass sets up the layout through setContentView before the views below are looked
    // up.
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio173198_activity_title);

    // Set up the audio controls from the ViewStub
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View controls = stub.inflate();
      if (controls == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // Prepare the recycler and layout manager for the list of items
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.getAccentColor(this);
    }
    boolean gettingTrackInfo;
    // Restores the track info state; a saved pendingTrack means a lookup was under way, which also
    // counts as getting track info.
    if (savedInstanceState != null) {
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0 /*scrollY*/);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      gettingTrackInfo = false;
    }

    Intent startIntent = this.getIntent();
    boolean fromNotification = false;
    // The autoplay index is taken from the intent only on a fresh start, so a rotation does not
    // replay it.
    if (startIntent != null) {
      if (savedInstanceState == null) {
        autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1/*def*/);
      }
      fromNotification = startIntent.getBooleanExtra("fromNotification", false);
    }

    // Start playback once connected, unless the activity is being re-created or was opened from the notification
    autoPlayOnStart = (savedInstanceState == null && !fromNotification);

    // While the manager is not already busy, an expandable playlist is loaded from storage and a
    // plain one is built from resources at once.
    if (!Radio173198_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio173198_track_types, R.array.Radio173198_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; with the info dialog up or a lookup
        // pending the age is 0.
        long allowedAgeMillis = (!showingTrackInfo && !gettingTrackInfo ? /*one day*/24L * 60L * 60L * 1000L : 0L);
        loadPlaylist(allowedAgeMillis);
      }
      else {
        // A non-expandable list is built straight from the four resource arrays and shown at once,
        // with no broadcast round trip.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio173198/radio_playlist_620622_614544_173198";
        Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Radio173198_track_files, R.array.Radio173198_track_titles, R.array.Radio173198_track_descriptions, R.array.Radio173198_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    }
    else {
      // The manager is already busy, so this screen waits for its broadcast; expandability is
      // computed here only on a fresh start, since a restored state already holds it.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio173198_track_types, R.array.Radio173198_track_files);
      }
      // The refresh animation resumes while an expansion is still running.
      if (Radio173198_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Redirect volume changes to music volume, not phone ringer
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdContainer);

    WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 takes control colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // The inflated view is kept in trackInfoView so onPrepareDialog and refreshTrackInfo can
      // fill it; OK and cancel both clear showingTrackInfo.
      case 2: // TRACK_INFO_DIALOG_ID
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, /*root*/null);
        dialog = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      // An indeterminate progress dialog; cancelling it cancels the running lookup and removes the
      // dialog.
      case 3: // TRACK_INFO_PROGRESS_DIALOG_ID:
        dialog = new ProgressDialog(this);
        ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog) dialog).setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(3 /*TRACK_INFO_PROGRESS_DIALOG_ID*/);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // The share item is shown as an action icon; when sharing is hidden it is removed.
    if (shareVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for an expandable playlist, and a deferred animation starts as
    // soon as the item exists.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, /*clear*/false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Display the app's content advert, if any
    LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdContainer);
  }

  @Override
  protected void onDestroy() {
    // Cancels the lookup so no result reaches a destroyed activity, and drops the service
    // reference.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Saves the list position before expanding, since the new playlist is put into the list by
      // refreshList.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // The repeat items act only with a playlist and otherwise go to the superclass.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, /*msg*/null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, /*msg*/null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, /*msg*/null);
          handled = true;
        }
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, /*msg*/null);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, /*msg*/null);
        handled = true;
        break;
      case R.id.share:
        String shareText = "";
        // With an active service the share text is its now playing text, unless that equals the
        // "no track" string, plus the uri for remote items.
        if (audioService != null && audioService.isActive()) {
          String serviceText = audioService.getNowPlayingText();
          if (serviceText != null && serviceText.length() > 0) {
            if (!serviceText.equals(getString(R.string.no_track))) {
              shareText = getString(R.string.listening_to, serviceText);
            }
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (audioItem.isRemote()) {
              // add the track's address too
              if (shareText.length() > 0) {
                shareText += " ";
              }
              shareText += audioItem.uri;
            }
          }
        }
        else {
          // Without an active service the playlist's current item is described; with no current
          // index the text stays empty.
          int selectedPosition = (playlist != null ? playlist.getCurrentIndex() : -1);
          if (selectedPosition != -1) {
            AudioItem audioItem = playlist.getCurrentItem();

            // describe the current track for the share dialog
            shareText = describeTrack(audioItem);
          }
        }
        // Any empty result becomes the listening_to text with the app name.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra( Intent.EXTRA_TEXT, shareText);
        startActivity(sendIntent);

        handled = true;
        break;
    }
    // Items that do not set handled are passed to the superclass, and its result is returned.
    if (!handled) {
      // allow the base class to handle the menu options that it knows about
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      return false;
    }
    return true;
  }
  @Override
  protected void onPause() {
    super.onPause();

    // Saving on every pause keeps the list position for refreshList after a restart.
    savePlaybackState();

    // Clears the flag set by onRetainCustomNonConfigurationInstance.
    configChanging = false;
  }
  // called just before showing a dialog, to update its contents
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Fills the info dialog each time it is shown; artist, album, year, status and description
    // each show their heading, line and text only when the string is non-empty.
    if (id == 2) // TRACK_INFO_DIALOG_ID:
    {
      // Fields are filled only while showingTrackInfo is set and the view from onCreateDialog
      // exists.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textView;
        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          CharSequence text = null;
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            text = trackInfoTitle;
          }
          else {
            // An empty title is replaced by the "track has no title" string.
            text = getString(R.string.track_has_no_title);
          }
          textView.setText(text);
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View separator = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        separator = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        separator = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        separator = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        separator = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (separator != null) {
            separator.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            // restore the previous scroll position
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the scroll runs after layout, when the description's height is known.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0,trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (separator != null) {
            separator.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) // TRACK_INFO_PROGRESS_DIALOG_ID:
    {
      // Start fetching the info for the pending track
      final AudioItem audioItem = pendingTrack;
      // With no pending track the progress dialog is simply closed.
      if (audioItem != null) {
        if (audioItem.type.isLiveStream()) {
          // Streams go through StreamInfoTask2 unless their uri gave no info before, in which case
          // the basic info shows at once.
          if (hasNewHtml(audioItem.uri)) {
            pendingTrack = audioItem;
            TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(TrackInfo2 info) {
                showTrackInfo(audioItem, info);
              }
            };
            StreamInfoTask2 task = new StreamInfoTask2(trackInfoListener);
            trackInfoTask = task;
            task.execute(new String[]{ audioItem.uri });
          }
          else {
            showTrackInfo(audioItem, TrackInfo2.empty());
          }
        }
        else {
          pendingTrack = audioItem;
          TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo2 info) {
              showTrackInfo(audioItem, info);
            }
          };
          // Asset tracks are read locally; the path is prefixed with the playlist folder, so
          // folder "f" and uri "a.mp3" open "f/a.mp3".
          if (audioItem.isAsset()) {
            MetadataTask task = new MetadataTask(trackInfoListener);
            trackInfoTask = task;
            try {
              String assetPath = audioItem.uri;
              String assetFolder = (playlist != null ? playlist.folder : null);
              if (assetFolder != null && !"".equals(assetFolder)) {
                assetPath = assetFolder + '/' + assetPath;
              }
              AssetFileDescriptor afd = getAssets().openFd(assetPath);
              task.execute(new AssetFileDescriptor[]{afd});
            }
            catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrack = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(3 /*TRACK_INFO_PROGRESS_DIALOG_ID*/);
                  }
                });
              }
            }
          }
          else {
            // Other tracks are looked up with StreamInfoTask using the uri.
            StreamInfoTask task = new StreamInfoTask(trackInfoListener);
            trackInfoTask = task;
            task.execute(new String[]{ audioItem.uri });
          }
        }
      }
      else {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              // Close the dialog, since there is no track to get info for
              removeDialog(3 /*TRACK_INFO_PROGRESS_DIALOG_ID*/);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Codes 1 to 3 are the context menu actions passed as request codes; the stored track index
      // picks the track.
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    // Cleared after every result, including denial and unknown codes.
    permissionRequestCode = -1;
    pendingPermissionCode = -1;
  }
  @Override
  protected void onRestart() {
    super.onRestart();

    // On a return only expandable playlists are reloaded: an expanded status expands again and a
    // saved one loads with a one-day limit.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = Radio173198_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(/*one day*/24L * 60L * 60L * 1000L);
      }
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
  }
  @Override
  protected void onResume() {
    super.onResume();

  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // the activity is being re-created for a configuration change
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the track whose info is being fetched and the track info dialog state
    if (pendingTrack != null) {
      // The pending track is saved only during a lookup, which onCreate takes as a sign to restart
      // it.
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // If showing track info, remember the scroll position
    if (showingTrackInfo && trackInfoView != null) {
      // The scroll position is read from the live view only while the dialog is showing; otherwise
      // the last stored value is saved.
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Update the player type from the preferences
    streamType = PodcastPreferences.getPlayerType(this);

    // Bind to the service that is playing the audio
    if (!serviceBound && !serviceBinding) {
      // Binds with START and player type 3; serviceBinding stops a second bind before
      // playerConnection answers.
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", /*data*/null, this, AudioService.class);
      intent.putExtra(
        "com.mivorio.dev614544.app620622.extra.PLAYER_TYPE",
        3
      );
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Receivers are created and registered once per start; onStop unregisters and nulls them, so
    // the next start registers fresh ones.
    if (audioReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Listen for events from the audio service
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Listen for events from the SetRingtoneService
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null) {
      // listen to playlist changes
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Listen for events from the playlist manager
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }

    // Refreshes from an already connected service; a new connection refreshes itself in
    // playerConnection.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved only when it is expandable and the manager is not loading one.
    if (playlistExpandable && !Radio173198_PlaylistManager.isLoading(this)) {
      savePlaylist();
    }
    // Cancels the cache pass, which checks isCancelled per track.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding only when a bind was requested keeps unbindService from throwing for a connection
    // that was never made.
    if (serviceBound || serviceBinding) {
      // Unbinding also clears both flags so the next onStart binds again.
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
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
    // Stops the blinker and the progress loop, since neither should run while the screen is not
    // visible.
    stopBlinking();
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(progressUpdater);
    }
    // View references are dropped so they are looked up again after a restart.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }
  @Override
  protected void onToolbarSwatchReady(int primarySwatch, int accentSwatch) {
    // -1 means no primary swatch, so the controls keep their background; the accent swatch still
    // goes to applyThemeColor, where -1 means theme colors.
    if (primarySwatch != -1) {
      toolbarColor = primarySwatch;

      LinearLayout radioControls = (LinearLayout) findViewById(R.id.music_controls);
      if (radioControls != null) {
        radioControls.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(accentSwatch);
  }
  @Override
  protected void onUserLeaveHint() {
  }
  @Override
  protected void setContentView() {
    // Every screen of this type uses the shared audio_main layout, with the controls inflated into
    // its stub in onCreate.
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives the playlist manager's replies; loaded and expanded playlists replace this screen's
   * playlist and are handed to the service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // replace the playlist with the loaded one
        boolean someoneWasPlayingIt = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // The shuffle mode is read from the old playlist before the swap and kept; repeat is reset
        // to OFF.
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist readPlaylist = Radio173198_PlaylistManager.getCurrentPlaylist();
        if (readPlaylist != null) {
          playlist = readPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(playlist);

          // Make sure the list adapter uses the new playlist object
          refreshList();

          // The loaded playlist is saved back through the manager.
          savePlaylist();

          if (someoneWasPlayingIt) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // Resumes blinking when the service is paused on the new playlist.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist to load, so it is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // replace the playlist with the expanded one
        boolean someoneWasPlayingIt = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist readPlaylist = Radio173198_PlaylistManager.getCurrentPlaylist();
        if (readPlaylist != null) {
          playlist = readPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylistToService(playlist);

          // Make sure the list adapter uses the new playlist object
          refreshList();

          if (someoneWasPlayingIt) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // if we're still refreshing, then stop doing it
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev614544.app620622.Radio173198.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra holds a PlaylistStatus name; Enum.valueOf throws on any other text.
        String status = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistError = PlaylistStatus.valueOf(status);
          switch (playlistError) {
            case ERROR_EXPANDING:
              // if we're still refreshing, then stop doing it
              stopRefreshAnimation();
              break;
            case ERROR_LOADING:
              break;
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts while the service plays another playlist are ignored.
      if (!isPlayingThisPlaylist()) {
        // The broadcast is not about this player
        return;
      }
      if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
        String value = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
        // The STATE extra must hold a PlaybackState name for valueOf.
        AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(value);
        switch (playbackState) {
          // Preparing shows the pause button, stops blinking and resets the time to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(/*progress*/0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // On stop the title is cleared unless it already shows the "no track" text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle ("");
            }
            break;
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Refresh the list since the playback state has changed
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position also updates the time text, with 0 when the extra is missing.
          int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", /*def*/0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", /*def*/0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the "no track" string.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            // while stopped, clear the text unless it already shows "no track"
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle (nowPlayingText);
      }
      else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
        // Service errors are shown in the title area.
        String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle (errorMessage);
        }
      }
    }
  }

  /**
   * Clears the track info fields before a lookup's result fills them.
   */
  void clearTrackInfo() {
    trackInfoTitle = null;
    trackInfoAlbum = null;
    trackInfoArtist = null;
    trackInfoYear = null;
    trackInfoShoutcast = null;
    trackInfoDescription = null;
  }

  /**
   * Shows the track info fields in the info dialog's views, once the dialog has them.
   */
  void refreshTrackInfo() {
    // Fills the six text views directly, only once the dialog view exists.
    if (trackInfoView != null) {
      ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(trackInfoTitle);
      ((TextView) trackInfoView.findViewById(R.id.artist_text)).setText(trackInfoArtist);
      ((TextView) trackInfoView.findViewById(R.id.album_text)).setText(trackInfoAlbum);
      ((TextView) trackInfoView.findViewById(R.id.year_text)).setText(trackInfoYear);
      ((TextView) trackInfoView.findViewById(R.id.shoutcast_text)).setText(trackInfoShoutcast);
      ((TextView) trackInfoView.findViewById(R.id.description_text)).setText(trackInfoDescription);
    }
  }

  /**
   * Resets the scroll so the next dialog opens at the top of the description.
   */
  void updateTrackInfoDialog() {
    trackInfoScrollY = 0;
  }

  /**
   * Forwards a stream result to showTrackInfo; errors -3 and -1 record the url in lastBadHtml so
   * hasNewHtml skips it next time.
   */
  static final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    final Radio173198 radio;
    final AudioItem item;

    TrackInfoDownloadListener(final Radio173198 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 result) {
      radio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int error) {
      switch (error) {
        case -3:
        case -1:
          radio.lastBadHtml = url;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Fills the info fields from a metadata result, blanking artist, album and year when info is
   * null, then shows dialog 2.
   */
  static final class TrackInfoReadyListener implements TrackInfoListener {

    final Radio173198 radio;
    final AudioItem item;

    TrackInfoReadyListener(final Radio173198 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
      // Dialog 3 is the progress dialog, dialog 2 shows the track info.
      radio.removeDialog(3);
      // Clears all fields first so nothing from an earlier lookup survives.
      radio.clearTrackInfo();
      radio.trackInfoTitle = item.title;
      if (null != info) {
        radio.trackInfoArtist = info.artist;
        radio.trackInfoAlbum = info.album;
        radio.trackInfoYear = info.year;
      } else {
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfo();
      radio.showingTrackInfo = true;
      radio.updateTrackInfoDialog();
      radio.showDialog(2);
    }
  }

  /**
   * Shows the info dialog with only the title and description, and blanks the other fields.
   */
  static final class ShowTrackInfoRunnable implements Runnable {

    final Radio173198 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(final Radio173198 radio, final AudioItem item) {
      this.radio = radio;
      this.item = item;
    }

    @Override
    public final void run() {
      // Dialog 3 is the progress dialog, dialog 2 shows the track info.
      radio.removeDialog(3);
      radio.clearTrackInfo();
      radio.updateTrackInfoDialog();
      radio.trackInfoTitle = item.title;
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      radio.refreshTrackInfo();
      radio.showingTrackInfo = true;
      radio.showDialog(2);
    }
  }

  /**
   * Closes the progress dialog and reports failure with a long toast instead of showing the info
   * dialog.
   */
  static final class TrackInfoErrorRunnable implements Runnable {
    final Radio173198 radio;

    TrackInfoErrorRunnable(final Radio173198 radio) {
      this.radio = radio;
    }

    @Override
    public final void run() {
      // Dialog 3 is the progress dialog.
      radio.removeDialog(3);
      Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
