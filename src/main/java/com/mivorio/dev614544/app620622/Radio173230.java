/*
 * Runs a radio station list screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and drives playback by starting a bound AudioService with play, pause, stop,
 * previous and next action intents. Loading, expanding and saving the playlist run in a separate
 * playlist manager service that answers through local broadcasts, which PlaylistManagerReceiver
 * turns into a new playlist field, a sync with the service's playlist and a list refresh.
 * AudioServiceReceiver updates the title, the elapsed time and the play and pause buttons, but
 * only while the service is playing this screen's playlist. onStart binds the audio service and
 * registers the receivers, and onStop unbinds and unregisters them, so the playback fields are
 * live only between those two calls. The row context menu opens a track info dialog, sets a track
 * as a ringtone, notification or alarm sound after the write-settings and storage permission
 * steps, shares a track, and drives cache downloads.
 */
package com.mivorio.dev614544.app620622;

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
 * The activity implements the click, row-click and context-menu listener interfaces itself, so it
 * can pass `this` to the three control buttons and, three times over, to the AudioListAdapter
 * constructor in refreshList.
 */
public class Radio173230 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * A static helper shared by every instance of this screen; isParentReachable is the only
     * method that uses it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set only by onToolbarSwatchReady when the swatch supplies a real color (not -1), and then
     * painted as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle. It is saved under "StatusText" so a recreated screen
     * shows the same title, and AudioServiceReceiver compares it with the no_track placeholder to
     * decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Filled by audioConnection.onServiceConnected and cleared in onDestroy. Until the first
     * connection it is null, so most callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * onStop cancels this task, if one exists, and clears the field so a stopped screen does no
     * cache reconciliation.
     */
    private Radio173230.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The scroll offset of the track info dialog. onSaveInstanceState reads it from the live
     * scroll view, and onPrepareDialog scrolls back to it so a recreated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo text fields feed the track info dialog (id 2). onPrepareDialog hides the
     * heading, rule and text of any section whose field is null or empty, and onSaveInstanceState
     * and onCreate carry all six across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info fetch is in flight for this item, that is, while the progress
     * dialog (id 3) is up. It is saved under "GettingTrackInfo", and onCreate treats its presence
     * as a sign that track info was being shown.
     */
    AudioItem trackInfoItem;
    /**
     * The running track info fetch. onDestroy and the progress dialog's cancel listener cancel it,
     * and showTrackInfo and the failure paths clear it once a result has come back.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The stream address whose last info fetch returned null; isNewHtml compares against it so the
     * same dead stream is not fetched again. It is volatile so reads see the latest write
     * whichever thread the fetch listener runs on.
     */
    volatile String lastBadHtmlUrl;
    /**
     * True when the playlist comes from resource arrays that the playlist manager expands and
     * saves as JSON. It decides whether onCreate loads through the manager, whether onStop saves,
     * and whether onRestart reloads.
     */
    private boolean playlistIsExpandable;
    /**
     * Set on a fresh launch that did not come from a notification. refreshList or
     * onServiceConnected consumes it, so the first track is auto-played at most once, and only
     * when that would not interrupt other playback.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only when the menu has a refresh item; showRefreshProgress and hideRefreshProgress
     * expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a progress request made before the menu existed. onCreateOptionsMenu replays it, and
     * it is saved under "StartProgressWhenActionReady" so a recreation keeps the request.
     */
    private boolean refreshPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it becomes true when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK and cancel
     * listeners clear it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private MetadataTask2 cacheCheck;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The value -1 means the accent color has not been looked up yet; onCreate replaces it with
     * AppInfo.getAccentColor, and the share fallback passes it to AppInfo.getAppName.
     */
    int accentColor = -1;
    /**
     * The permission request code (1 ringtone, 2 notification, 3 alarm) and the row index waiting
     * for a permission answer. The value -1 in both means nothing is pending, and every exit path
     * of the permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart, so a change made on another screen
     * applies when this one comes back.
     */
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
     * the earlier one.
     */
    private Toast toast = null;
    /**
     * The tint for the controls bar icons and texts, and the base for secondaryColor. Both keep
     * this initial value until applyToolbarColor resolves a color.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * mediaServiceBound becomes true only once the connection callback has run, while
     * bindingRequested becomes true as soon as bindService is called. onStart binds only when both
     * are false, and onStop unbinds when either is true.
     */
    private boolean mediaServiceBound = false;
    private boolean bindingRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the row context menu
     * and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * showShareIcon decides whether onCreateOptionsMenu keeps the share action or removes it.
     */
    private boolean shareEnabled = true;
    private boolean showShareIcon = true;
    /**
     * The next blink phase of the elapsed time view: true means the next tick shows the view,
     * false means it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the thread that constructs it. showTrackInfo and the fetch
     * listeners post their dialog work through it, so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate; -1 means it was never read.
     */
    private int rotation = -1;
    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * start. The value -1 means none, and it takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * The instance initializer at the end of the class creates these four objects, so they exist
     * before onCreate runs.
     */
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * Builds share text as the title plus any of artist, album and year in brackets, followed by
     * the web address when there is one. For example, "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". Without a title the address is used, and a null item, or one with neither
     * title nor address, gives an empty string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if(hasArtist) {
                        details += artist;
                        if(hasAlbum) {
                            details += ", " + album;
                        }

                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasAlbum) {
                        details += album;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(hasYear) {
                        details += year;
                    }

                    title = details + ")";
                }

                text = title;
                // For a remote item the address follows after one space, so a built title "Song
                // (A)" with address U becomes "Song (A) U".
                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if(uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        if(text.length() == 0) {
            return "";
        }

        // A non-empty text is placed into the listening_to format string; only the empty case
        // skips that wrapping.
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * permCode 1, 2 and 3 stand for ringtone, notification and alarm. trackIndex is the playlist
     * index of the track. Both are parked in the pending fields so the permission callback can
     * finish the job.
     */
    private void requestStoragePermission(int permCode, final int trackIndex) {
        this.pendingRequestCode = permCode;
        this.pendingTrackIndex = trackIndex;
        // Any result but PERMISSION_GRANTED means WRITE_EXTERNAL_STORAGE is not granted yet.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale request means the user has refused before. The dialog explains first,
            // and its positive button asks again with pendingRequestCode as the request code, so
            // onRequestPermissionsResult gets back 1, 2 or 3.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            // Any outcome other than the positive button drops the pending
                            // request.
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio173230.this.pendingRequestCode = -1;
                                Radio173230.this.pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio173230.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio173230.this.pendingRequestCode);
                                break;
                            default:
                                Radio173230.this.pendingRequestCode = -1;
                                Radio173230.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio173230.this.pendingRequestCode = -1;
                        Radio173230.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the permission code itself, so the callback can map it back
                // to a sound type while pendingTrackIndex still holds the row.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permCode);
            }
        } else {
            // Storage access is already granted, so the sound is set at once. Codes 1, 2 and 3
            // become the RingtoneManager types 1, 2 and 4, and any other code sets nothing.
            switch(permCode) {
                case 1:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            // No permission callback follows on this path, so the pending pair is cleared here.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The age limit is in
     * milliseconds: onCreate passes 86400000 (24 hours) normally and 0 while track info is shown
     * or being restored, and onRestart passes 86400000. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
     * playlist from resources instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.action.LOAD", null, this, Radio173230_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173230_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * The fetch listeners call this with a result. The in-flight markers are cleared at once, so
     * onSaveInstanceState stops saving "GettingTrackInfo"; the dialog swap is posted to the
     * handler, which removes the progress dialog, fills the fields, and shows the info dialog with
     * its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 streamInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio173230.this.removeDialog(3);
                    Radio173230.this.setStreamTrackInfo(item, streamInfo);
                    Radio173230.this.trackInfoScrollY = 0;
                    Radio173230.this.showingTrackInfo = true;
                    Radio173230.this.showDialog(2);
                    Radio173230.this.isNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Empties all six text fields, so onPrepareDialog would hide every section and fall back to
     * the track_has_no_title text.
     */
    void resetTrackInfo() {
        this.trackInfoTitle = "";
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoShoutcast = "";
        this.trackInfoDescription = "";
    }

    void updateTrackInfoViews() {
        // onPrepareDialog fills the dialog's views from the trackInfo fields; new info starts at the top.
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears only the in-flight markers and leaves any dialog as it is.
     */
    void dismissLoadingState() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * Fills the dialog fields for a stream. The identity test with != treats null, or the very
     * object that TrackInfo2.empty() returns, as having no stream data; any other TrackInfo2 adds
     * the song title and a stream status section.
     */
    private void setStreamTrackInfo(AudioItem item, TrackInfo2 streamInfo) {
        String shoutcast;
        if(streamInfo != null && streamInfo != TrackInfo2.empty()) {
            String newline = System.getProperty("line.separator");
            // A known song title goes below the station name after a blank line, so "Station" and
            // "Song" become "Station", an empty line, then "Song".
            if(streamInfo.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + streamInfo.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Five lines joined by the platform line separator: online or offline (any nonzero
            // streamStatus counts as online), current and unique listeners, peak listeners,
            // maximum listeners, and bitrate.
            shoutcast = this.getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + newline + this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + newline + this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + newline + this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }

        this.trackInfoShoutcast = shoutcast;
        // Streams carry no artist, album or year here, so those fields are emptied and
        // onPrepareDialog hides their sections; the description comes from the playlist item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Writes the mode to three places: this screen's playlist, the service's playlist, and the
     * PLAYLIST_MODE key that getPlaylistOrder reads first. After onServiceConnected has adopted
     * the service's playlist, the first two are the same object.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getPlaylistOrder call right after this one,
                // such as the next shuffle toggle in onClick, already sees the new mode.
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * The service takes the repeat mode through its own setter, while the local playlist gets a
     * direct field write. The stored REPEAT_MODE sits in the same preferences file as
     * PLAYLIST_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * False when the cache service is not bound or the name is null or empty. Otherwise the file
     * path comes from the cache service and the file system decides.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && (new File(this.cacheService.getFilePath(fileName))).exists();
    }

    // True unless the address is the one that last failed to deliver stream info.
    private boolean isNewHtml(String url) {
        boolean notLastBad = true;
        boolean newHtml;
        // A null address counts as not new, so onPrepareDialog shows an empty info dialog for it
        // without fetching anything.
        if(url == null) newHtml = false;
        else {
            if(url.equals(this.lastBadHtmlUrl)) {
                notLastBad = false;
            }
            newHtml = notLastBad;
        }
        return newHtml;
    }

    /**
     * Both buttons share one click listener, which tells them apart by `which` (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). Dismissing with back or a touch outside goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while the service is playing this screen's playlist. Exactly one of play
     * and pause is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isPlayingCurrent();
        // The buttons are looked up once and cached; until the controls bar is inflated the
        // lookups return null and the visibility change is skipped.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * On API 23 and later, writing system sound settings needs a grant that the user gives on a
     * Settings screen. The positive button opens MANAGE_WRITE_SETTINGS for this package with
     * request code 50, and onActivityResult picks the flow up from there.
     */
    private void showWriteSettingsDialog(int permCode, final int trackIndex) {
        this.pendingRequestCode = permCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio173230.this.pendingRequestCode = -1;
                        Radio173230.this.pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                        Radio173230.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio173230.this.pendingRequestCode = -1;
                        Radio173230.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio173230.this.pendingRequestCode = -1;
                Radio173230.this.pendingTrackIndex = -1;
            }
        });
    }

    // Makes the service's playlist follow the newly loaded one, keeping the current track.
    private void syncWithServicePlaylist(Playlist loaded) {
        if(this.audioService != null && loaded != null) {
            Playlist current = this.audioService.getPlaylist();
            if(current != null) {
                // When the service already holds this screen's playlist object, or one equal to
                // it, the index matching below is skipped and only the player state is copied.
                Playlist.prepare();
                if(!current.isEqualTo(this.playlist)) {
                    // If the service is playing an unrelated playlist, the service is left
                    // untouched and the loaded list keeps its own current index.
                    if(!current.isSamePlaylist(loaded)) {
                        return;
                    }

                    // The service's index is trusted only while it still points at the item the
                    // service is playing. Otherwise the item is found in the loaded list, first by
                    // item and then by address. For example, a service at index 3 whose item
                    // matches gives the loaded list index 3; if the playing item sits at position
                    // 5 of the loaded list instead, the index becomes 5.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if(index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the loaded list's current index as
                    // it was.
                    if(loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets savePosition store the player state that
                // actually holds.
                loaded.playerState = this.audioService.getState();
            }

            // The service is handed the loaded list whenever both exist and the early return above
            // was not taken, even when the service had no playlist at all.
            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }

    }

    private void showToast(String toastMessage) {
        if(toastMessage != null && toastMessage.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }

    }

    /**
     * The value -1 asks for the toolbar theme's control color. If that theme cannot be resolved,
     * textColor keeps its earlier value, and any other color is used as given.
     */
    private void applyToolbarColor(int color) {
        if(color == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }

        // secondaryColor starts as textColor and becomes the toolbar theme's accent color when
        // that theme resolves; getAccentColor gets textColor as its fallback.
        this.secondaryColor = this.textColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(themeResId != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the tint, so play, pause and
        // stop all take textColor, as do the title and time texts.
        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if(iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)this.findViewById(R.id.pause);
        if(iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.textColor);
        }

        iv = (ImageView)this.findViewById(R.id.stop);
        if(iv != null) {
            iv.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Each check ends with its own long toast: external storage must be mounted, a playlist must
     * exist, the index must be valid, the item must not be a live stream, and a ringtone needs
     * telephony. On success SetRingtoneService gets the item, the playlist folder and the sound
     * type, and it reports back through the RINGTONE_SET and ERROR broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    // A live stream is refused with a message that names the sound kind through
                    // getSoundName.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if(this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTimeText(String text) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }

    }

    /**
     * Marks the row as current, uses the adapter's item as a check that the row exists, and then
     * hands the whole playlist to the service with auto-start off before sending the play action
     * with the row index. recyclerView must already have been set by onCreate.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi, which sets the title only
            // while this field is null, fetch the new now-playing text.
            this.trackTitleView = null;
            if(this.mediaServiceBound) {
                this.updatePlaybackUi();
            } else {
                // Marks the binding as in progress so onStart does not bind a second time.
                this.bindingRequested = true;
                // The play intent doubles as the bind intent, so a service that is not running yet
                // is both started and bound.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

    }

    /**
     * The text is kept in statusText even when the view is missing, so onSaveInstanceState can
     * restore it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * RingtoneManager uses 1 for ringtones, 2 for notifications and 4 for alarms. Any other value,
     * 3 included, throws IllegalArgumentException instead of returning a name.
     */
    private String getSoundName(int soundType) {
        int resId;
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    /**
     * Builds the string "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager service. A template playlist
     * with the path, AUTOMATIC expansion, the stored shuffle order and repeat OFF goes into the
     * manager's static slot, and the intent carries the four resource array ids, the JSON file
     * name, and a request to save after expanding. The answer is a PLAYLIST_EXPANDED broadcast, or
     * an ERROR with ERROR_EXPANDING, and both hide the refresh progress shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio173230_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173230/radio_playlist_620622_614544_173230";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        // The template goes into the same static slot that getLoadedPlaylist is later read from,
        // and it is put there before the service is started.
        Radio173230_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173230_track_files);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173230_track_titles);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173230_track_descriptions);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173230_track_types);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173230_playlist.json");
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist. The list then
     * scrolls to the "listIndex" that savePosition stored in the activity-private preferences, 0
     * if none was stored.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio173230));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int positionToScroll = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(positionToScroll);
                }
            }

            // Auto-play waits until both the playlist and the service exist; when the service is
            // not bound yet, onServiceConnected applies the same rule later.
            if(this.playlist != null && this.audioService != null) {
                Playlist activePlaylist;
                boolean playingThisPlaylist;
                // A requested track plays only when the service is stopped, or paused on a
                // different playlist, so running playback is never taken over. For example, with
                // the service paused on this same playlist nothing plays, yet autoPlayTrack is
                // still reset to -1 and autoPlayPending cleared.
                if(this.autoPlayTrack >= 0) {
                    activePlaylist = this.audioService.getPlaylist();
                    playingThisPlaylist = this.playlist.isSamePlaylist(activePlaylist);
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playingThisPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if(this.autoPlayPending) {
                    activePlaylist = this.audioService.getPlaylist();
                    playingThisPlaylist = this.playlist.isSamePlaylist(activePlaylist);
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playingThisPlaylist) {
                        this.playTrack(0);
                    }
                } else {
                    // Neither kind of auto-play is pending, so there is nothing to clear.
                    return;
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode name wins, and Enum.valueOf throws IllegalArgumentException for a name that
     * is not a ShuffleMode constant. Without a stored name the order comes from this playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        String storedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row. NO_POSITION, meaning no row is fully visible, is stored
     * as 0.
     * These activity-private preferences are a different file from getPrefs.
     */
    private void savePosition() {
        if(this.layoutManager != null) {
            int positionToSave = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(positionToSave == RecyclerView.NO_POSITION) {
                positionToSave = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", positionToSave);
                    if(this.playlist != null) {
                        // The player state and current index are stored too; playerState.name()
                        // requires the playlist's state to be set.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * Both receivers and most playback methods use this check, so broadcasts about another
     * screen's playlist leave this one alone.
     */
    private boolean isPlayingCurrent() {
        if(this.audioService == null) {
            return false;
        } else if(this.playlist == null) {
            return false;
        } else {
            return this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        }
    }

    /**
     * The view is forced visible, so stopping the blink during a hidden phase does not leave the
     * time invisible.
     */
    private void stopBlinking() {
        if(this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so no Settings
     * screen is needed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Reports no telephony only for PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        // The string "phone" is the value of Context.TELEPHONY_SERVICE.
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        boolean hasTelephony;
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        } else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    // Shows the refresh progress now, or once the menu item exists.
    private void showRefreshProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }

    }

    /**
     * The seek bar is looked up lazily and cached; onStop drops the cached reference again.
     */
    private void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setTimeText("0:00");
    }

    /**
     * refreshPending is cleared even when the menu item is missing, so a later menu creation does
     * not replay an outdated request.
     */
    private void hideRefreshProgress() {
        if(this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.refreshPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. An active service shows its
     * position as formatted time, or "0:00" for -1; an inactive one shows "0:00".
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingCurrent()) {
            if(this.audioService.isActive()) {
                // The title is refreshed only when the cached view was cleared by playTrack or
                // onStop, so a broadcast title already on screen is not overwritten on every call.
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                String time;
                if(position != -1) {
                    time = TimeFormatter.format(position);
                } else {
                    time = "0:00";
                }

                this.setTimeText(time);
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing first keeps at most one pending progress tick on this view, since
                    // this method runs on every connect, start and state change.
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Puts the current playlist into the manager's static slot and then sends SAVE with the JSON
     * file name; the PLAYLIST_SAVED answer needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.action.SAVE", null, this, Radio173230_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173230_playlist.json");
        Radio173230_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if(this.blinkTimer != null) {
            this.blinkTimer.start();
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio173230_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The helper decides reachability from this activity and the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play hands the playlist to the service and plays the current index (0
     * with no playlist); pause and stop only send their actions; previous and next move the
     * service when it plays this list and otherwise move only the local selection; the indicators
     * toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The play intent carries the player type as well as the index, unlike the
                    // pause and stop intents.
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if(id == R.id.prev) {
                    // Here isPlayingCurrent also guarantees audioService is not null. When another
                    // list is playing, only the local selection moves and nothing starts playing.
                    if(this.isPlayingCurrent()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if(id == R.id.next) {
                    if(this.isPlayingCurrent()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    return;
                }

                if(id == R.id.indicator_shuffle) {
                    // The toggle reads the stored order, so any mode other than SEQUENTIAL
                    // switches to SEQUENTIAL.
                    if(this.getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    // A missing playlist or repeat mode counts as OFF, and the cycle runs OFF to
                    // ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
                    Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(mode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the row index, so onContextItemSelected gets both back. An invalid
     * index adds nothing at all, not even a header.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            AudioItem item = this.playlist.getItem(itemIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(final int itemIndex) {
        if(itemIndex >= 0) {
            this.playTrack(itemIndex);
            getEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * The item id carries the row index and the group id the action. An id of -1 and unknown
     * groups go to the superclass, while every handled group consumes the selection even when its
     * checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if(itemIndex != -1) {
            int groupId = item.getGroupId();
            // Group 6 only records the item and shows the progress dialog; onPrepareDialog for id
            // 3 starts the actual fetch.
            if(groupId == 6) {
                if(this.playlist != null) {
                    AudioItem track = this.playlist.getItem(itemIndex);
                    if(track != null) {
                        this.trackInfoItem = track;
                        this.showDialog(3);
                    }
                }

                return true;
            }

            // Groups 1 to 3 pass through two gates in order: the write-settings grant first, from
            // the Settings screen, and then storage permission, whose success ends in setAsSound.
            switch(groupId) {
                case 1:
                    if(this.ringtoneEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(1, itemIndex);
                        } else {
                            this.showWriteSettingsDialog(1, itemIndex);
                        }
                    }
                    return true;
                case 2:
                    if(this.notificationSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(2, itemIndex);
                        } else {
                            this.showWriteSettingsDialog(2, itemIndex);
                        }
                    }
                    return true;
                case 3:
                    if(this.alarmSoundEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestStoragePermission(3, itemIndex);
                        } else {
                            this.showWriteSettingsDialog(3, itemIndex);
                        }
                    }
                    return true;
                case 4:
                    if(this.shareEnabled) {
                        // The share text comes from describeItem; when that is empty, listening_to
                        // is filled with the app name instead.
                        String stringToShare = null;
                        Intent intent = null;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(itemIndex);
                            if(shareItem != null) {
                                stringToShare = this.describeItem(shareItem);
                                if(stringToShare.length() == 0) {
                                    stringToShare = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", stringToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    return true;
                // Groups 11 to 19 are not added by onCreateItemContextMenu; they are handled here
                // for menus that carry them. Group 11 downloads a track and then plays it. The
                // play request is wrapped in a PendingIntent that the download starts once it
                // completes, and it carries the index, player type, playlist id, manager action
                // prefix, title, and a second PendingIntent that reloads this playlist from JSON.
                case 11:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, so
                            // two downloads do not share one PendingIntent, as they would with
                            // equal intents and equal codes.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173230_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio173230_PlaylistManager.createLoadIntent(this, "Radio173230_playlist.json");
                            playIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with the AUTOPLAY extras starts it.
                            if(this.cacheService != null) {
                                this.cacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPendingIntent);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    return true;
                // Group 12 downloads without playing, using the same direct-or-intent split as
                // group 11.
                case 12:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.downloadFile(track.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    return true;
                // Group 13 cancels a download, and only through a bound cache service.
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if(track != null) {
                            this.cacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    return true;
                case 14:
                case 15:
                    this.playTrack(itemIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause (16) and stop (17) act only on the row that is the current track of the
                // playlist the service is playing.
                case 16:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                case 17:
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                // Group 18 resets playback progress. For the service's current row the service
                // position is reset as well as the cached progress; for any other row only the
                // cached progress is set to 0, and a change redraws the list.
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.resetPosition();
                            if(this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemIndex), 0);
                            }

                            changed = true;
                        } else if(this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemIndex), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Group 19 deletes the cached file, directly or through a DELETE intent to the
                // cache service.
                case 19:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(itemIndex);
                        if(track != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteCachedFile(track.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", track.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio173230_activity_title);
        // The ViewStub is swapped for the radio_controls layout; with NO_ID the inflated root
        // keeps the id from its own layout. A failed inflate hides the stub.
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if(inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, since later code dereferences this field without a
        // null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = AppInfo.getAccentColor(this);
        }

        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was in
        // flight; either makes the playlist load below use an age limit of 0.
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtmlUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also fills statusText and the cached title
            // view.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            // AutoPlayTrack is read only on a fresh start, so a rotation does not play the track
            // again.
            if(savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification or a recreation never auto-plays.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist, and a running expansion shows the refresh progress now.
        if(!Radio173230_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio173230_track_types, R.array.Radio173230_track_files);
            // An expandable list is loaded from the saved JSON and arrives later by broadcast. Any
            // other list is built here from the resource arrays and shown at once.
            if(this.playlistIsExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if(!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173230/radio_playlist_620622_614544_173230";
                Playlist.PlaylistExpander withTracks = expander.fromResources(this, R.array.Radio173230_track_files, R.array.Radio173230_track_titles, R.array.Radio173230_track_descriptions, R.array.Radio173230_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getPlaylistOrder();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio173230_track_types, R.array.Radio173230_track_files);
                this.needRefreshAction = this.playlistIsExpandable;
            }

            if(Radio173230_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys adjust playback on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The string "window" is the value of Context.WINDOW_SERVICE.
        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        // The value -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        this.applyToolbarColor(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its listener from posting dialog work to a destroyed screen.
        // Unbinding has already happened in onStop.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }

        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int mainColor, int titleTextColor) {
        // A mainColor of -1 leaves the controls background as it is, but the text tint is applied
        // in every case.
        if(mainColor != -1) {
            this.toolbarColor = mainColor;
            LinearLayout controlsView = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(titleTextColor);
    }

    /**
     * The share icon is always shown as an action. The refresh item is kept only for an
     * expandable list. A progress request made before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(this.showShareIcon) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Keeping refreshItem lets showRefreshProgress expand it, and a request recorded before
        // the menu existed is replayed here.
        if(this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.refreshPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items need a playlist, while shuffle items work without one because they also
        // store the mode. Refresh saves the scroll position before expanding, and anything not
        // handled here goes to the superclass.
        boolean executed = false;
        switch(item.getItemId()) {
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    executed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    executed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    executed = true;
                }
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                executed = true;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                executed = true;
                break;
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                executed = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                executed = true;
                break;
            // This item only reports that there is no current track; it never scrolls the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                executed = true;
                break;
            case R.id.share:
                String text = "";
                // While the service is active the share text uses its now-playing text, skipping
                // the no_track placeholder, and adds the address of a remote current item. For
                // example, an empty now-playing text with a remote item at U gives just "U".
                if(this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(text.length() > 0) {
                            text = text + " ";
                        }

                        text = text + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }

                if(text.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.accentColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(shareIntent);
                executed = true;
        }

        return executed?true:super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every showDialog. For id 2 it copies the trackInfo fields into the views; for id 3
     * it starts the fetch that will replace the progress dialog with the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    String titleText = this.trackInfoTitle;
                    // An empty or null title shows the track_has_no_title text.
                    if(titleText == null || titleText.length() <= 0) {
                        titleText = this.getString(R.string.track_has_no_title);
                    }

                    titleView.setText(titleText);
                }

                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                View hdrView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView entryView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, stream status, description) has
                // a heading, a rule and a text view. All three show only when the field has text
                // and are otherwise GONE, so an empty section takes no space.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(entryView != null) {
                        entryView.setText(this.trackInfoArtist);
                        entryView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(entryView != null) {
                        entryView.setVisibility(View.GONE);
                    }
                }

                hdrView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                entryView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(entryView != null) {
                        entryView.setText(this.trackInfoAlbum);
                        entryView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(entryView != null) {
                        entryView.setVisibility(View.GONE);
                    }
                }

                hdrView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                entryView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(entryView != null) {
                        entryView.setText(this.trackInfoYear);
                        entryView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(entryView != null) {
                        entryView.setVisibility(View.GONE);
                    }
                }

                hdrView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                entryView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(entryView != null) {
                        entryView.setText(this.trackInfoShoutcast);
                        entryView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(entryView != null) {
                        entryView.setVisibility(View.GONE);
                    }
                }

                hdrView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                entryView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.VISIBLE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if(entryView != null) {
                        entryView.setText(this.trackInfoDescription);
                        entryView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the content height is
                        // known. Only a non-empty description restores the offset.
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio173230.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(hdrView != null) {
                        hdrView.setVisibility(View.GONE);
                    }

                    if(lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if(entryView != null) {
                        entryView.setVisibility(View.GONE);
                    }
                }
            }
        } else if(id == 3) {
            // The fetcher depends on the item: live streams use StreamInfoTask2 unless their
            // address failed last time, assets use MetadataTask on an asset file descriptor, and
            // anything else uses StreamInfoTask on the address.
            final AudioItem item = this.trackInfoItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    if(this.isNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                // A null result records the address as bad, and the dialog still
                                // opens with the station title and description.
                                if(info == null) {
                                    Radio173230.this.lastBadHtmlUrl = item.uri;
                                    Radio173230.this.showTrackInfo(item, TrackInfo2.empty());
                                } else {
                                    Radio173230.this.showTrackInfo(item, info);
                                }
                            }
                        };
                        StreamInfoTask2 fetcher = new StreamInfoTask2(streamListener);
                        this.trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackInfo2.empty());
                    }
                    return;
                }

                this.trackInfoItem = item;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo2 info) {
                        // For non-stream items a null result closes the progress dialog and shows
                        // an error toast instead of an info dialog.
                        if(info == null) {
                            if(Radio173230.this.handler != null) {
                                Radio173230.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio173230.this.trackInfoTask = null;
                                        Radio173230.this.trackInfoItem = null;
                                        Radio173230.this.removeDialog(3);
                                        Toast.makeText(Radio173230.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            Radio173230.this.showTrackInfo(item, info);
                        }
                    }
                };
                if(item.isAsset()) {
                    MetadataTask assetTask = new MetadataTask(listener);
                    this.trackInfoTask = assetTask;

                    try {
                        String uri = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path prefixes the playlist folder when it is non-empty: folder
                        // "radio" with uri "a.mp3" gives "radio/a.mp3", and a null or empty folder
                        // leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio173230.this.removeDialog(3);
                                    Toast.makeText(Radio173230.this, Radio173230.this.getString(R.string.error_loading_file, new Object[]{item.uri}), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                    return;
                }

                StreamInfoTask metadataTask = new StreamInfoTask(listener);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
            } else if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio173230.this.removeDialog(3);
                        Toast.makeText(Radio173230.this, R.string.error_loading_track_data, Toast.LENGTH_LONG).show();
                    }
                });
            }

        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            // The info dialog is built once and reused by later showDialog calls; its view is kept
            // in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the child
            // views. OK and cancel both clear showingTrackInfo.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio173230.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio173230.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the fetch and removes the dialog, so the
                // next request builds it again and starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(Radio173230.this.trackInfoTask != null) {
                            Radio173230.this.trackInfoTask.cancel(true);
                            Radio173230.this.trackInfoTask = null;
                            Radio173230.this.trackInfoItem = null;
                            Radio173230.this.removeDialog(3);
                        }

                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 returns from the write-settings screen. The grant is checked again rather than
        // read from resultCode; granted continues with the storage step for the pending row, and
        // anything else drops the pending pair.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * grantResults can be empty when the request was interrupted. Only a first entry of
     * PERMISSION_GRANTED acts. Permission code 3 maps to alarm type 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pair is cleared after every result, including codes handled by the superclass.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.preferredPlayerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds with BIND_AUTO_CREATE, so the service is created if needed but is
        // not sent a play request.
        if(!this.mediaServiceBound && !this.bindingRequested) {
            this.bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers are registered with LocalBroadcastManager, so they hear only
        // broadcasts sent inside this app's process. Each is created only when its field is null,
        // which onStop restores.
        if(this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if(this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // After a restart the service may still be held from an earlier connection, so the
        // controls are refreshed at once rather than only on connect.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when leaving, unless the manager is already saving or
        // expanding.
        if(this.playlistIsExpandable && !Radio173230_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinding also runs when only a bind was requested, because calling bindService already
        // registered the connection.
        if(this.mediaServiceBound || this.bindingRequested) {
            this.unbindService(this.audioConnection);
            this.mediaServiceBound = false;
            this.bindingRequested = false;
        }

        if(this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing the title view makes the next updatePlaybackUi fetch the title again, and
        // removing the progress ticks from both views stops the once-a-second updates while the
        // screen is hidden.
        this.trackTitleView = null;
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }

        if(this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressUpdater);
        }

        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position, player state and current index are saved on every pause, so
        // refreshList can scroll back after recreation.
        super.onPause();
        this.savePosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from the stopped state reloads an expandable list. The manager's last status
        // picks the path: EXPANDED expands again, SAVED reloads the JSON with a 24-hour age limit,
        // and any other status does nothing.
        if(this.playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio173230_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // "GettingTrackInfo" is written only while a fetch is in flight, and onCreate takes its
        // presence as a sign that track info was being shown.
        if(this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtmlUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // "TrackInfoScrollY" is written and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This flag is set when a retained instance is requested and cleared again in onPause.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    {
        this.audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder and its serviceRef gives the AudioService
                // instance, after which the controls are refreshed and a paused player on this
                // playlist starts the blink.
                Radio173230.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
                Radio173230.this.mediaServiceBound = true;
                Radio173230.this.updatePlaybackUi();
                if(Radio173230.this.audioService != null && Radio173230.this.isPlayingCurrent() && Radio173230.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Radio173230.this.startBlinking();
                }

                if(Radio173230.this.playlist != null && Radio173230.this.audioService != null) {
                    Playlist servicePlaylist = Radio173230.this.audioService.getPlaylist();
                    // An empty service gets this screen's playlist. When the service already holds
                    // the same playlist, the screen adopts the service's object, so index and
                    // state changes made by the service show up in the list.
                    if(servicePlaylist == null || servicePlaylist.size() == 0) {
                        Radio173230.this.audioService.setPlaylist(Radio173230.this.playlist);
                        Radio173230.this.audioService.playerType = 3;
                        Radio173230.this.audioService.setAutoStart(false);
                    } else if(Radio173230.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio173230.this.playlist = servicePlaylist;
                        Radio173230.this.audioService.playerType = 3;
                        Radio173230.this.audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)Radio173230.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // Auto-play uses the same rule as refreshList: only a stopped service, or one
                    // paused on a different playlist, may be started. Both flags are consumed
                    // whether or not anything plays.
                    boolean canAutoPlay = Radio173230.this.audioService.isStopped() || Radio173230.this.audioService.isPaused() && !Radio173230.this.playlist.isSamePlaylist(Radio173230.this.audioService.getPlaylist());
                    if(Radio173230.this.autoPlayTrack >= 0) {
                        if(canAutoPlay) {
                            Radio173230.this.playTrack(Radio173230.this.autoPlayTrack);
                        }
                        Radio173230.this.autoPlayTrack = -1;
                        Radio173230.this.autoPlayPending = false;
                    } else if(Radio173230.this.autoPlayPending) {
                        if(canAutoPlay) {
                            Radio173230.this.playTrack(0);
                        }
                        Radio173230.this.autoPlayPending = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the bound flag is cleared; bindingRequested stays true, so onStart does not
                // bind again and onStop still unbinds.
                Radio173230.this.mediaServiceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                Radio173230.this.cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
                Radio173230.this.cacheServiceBound = true;
                // The cache service first switches to the shared cache file and then merges in
                // this screen's own cache file.
                Radio173230.this.cacheService.switchFile("audio_cache.dat");
                Radio173230.this.cacheService.loadAndMerge("Radio173230_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // A lost cache connection clears the bound flag and cacheCheck, while cacheService
                // keeps its last reference.
                Radio173230.this.cacheServiceBound = false;
                Radio173230.this.cacheCheck = null;
            }
        };
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if(Radio173230.this.timeCurrentView != null) {
                    if(Radio173230.this.blinkOn) {
                        Radio173230.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Radio173230.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }

                    Radio173230.this.blinkOn = !Radio173230.this.blinkOn;
                }

            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Radio173230.this.audioService != null) {
                    if(Radio173230.this.seekBar != null) {
                        int pos = Radio173230.this.audioService.getPosition();
                        if(pos != -1) {
                            Radio173230.this.seekBar.setProgress(pos);
                            Radio173230.this.setTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio173230.this.seekBar.setProgress(pos);
                            Radio173230.this.setTimeText("0:00");
                        }

                        if(Radio173230.this.audioService.isPlaying()) {
                            Radio173230.this.seekBar.postDelayed(Radio173230.this.progressUpdater, 1000L);
                        }
                    } else {
                        int pos = Radio173230.this.audioService.getPosition();
                        if(pos != -1) {
                            Radio173230.this.setTimeText(TimeFormatter.format(pos));
                        } else {
                            Radio173230.this.setTimeText("0:00");
                        }

                        if(Radio173230.this.audioService.isPlaying()) {
                            Radio173230.this.timeCurrentView.postDelayed(Radio173230.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist.
            if(Radio173230.this.isPlayingCurrent()) {
                String status;
                if("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                    status = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                    // Enum.valueOf throws for a missing or unknown state name. Each state sets the
                    // buttons and the blink: Preparing resets the time and shows pause, Stopped
                    // resets progress, Playing refreshes everything, and Paused shows play and
                    // blinks.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                    switch(state) {
                        case Preparing:
                            if(Radio173230.this.audioService != null) {
                                Radio173230.this.setTrackTitle(Radio173230.this.audioService.getNowPlayingText());
                            }

                            Radio173230.this.updatePlayButtons(true);
                            Radio173230.this.stopBlinking();
                            if(Radio173230.this.seekBar != null) {
                                Radio173230.this.seekBar.setProgress(0);
                            }

                            Radio173230.this.setTimeText("0:00");
                            break;
                        case Stopped:
                            Radio173230.this.resetProgress();
                            Radio173230.this.updatePlayButtons(false);
                            Radio173230.this.stopBlinking();
                            // Stopping clears a real title but keeps the no_track placeholder.
                            if(Radio173230.this.statusText != null && !Radio173230.this.statusText.equals(Radio173230.this.getString(R.string.no_track))) {
                                Radio173230.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Radio173230.this.updatePlaybackUi();
                            Radio173230.this.updatePlayButtons(true);
                            Radio173230.this.stopBlinking();
                            break;
                        case Paused:
                            Radio173230.this.updatePlayButtons(false);
                            Radio173230.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list, so the rows reflect the new state.
                    RecyclerView.Adapter adapter = Radio173230.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio173230.this.seekBar != null) {
                        // A missing position extra counts as 0 and shows "0:00".
                        int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                        Radio173230.this.seekBar.setProgress(position);
                        Radio173230.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                        Radio173230.this.setTimeText(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    status = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. A non-empty text that arrives
                    // while the player is stopped blanks the title unless the title is already the
                    // placeholder; for example, with title "Song" and the player stopped, new text
                    // "X" shows as "".
                    if(status != null && status.length() != 0) {
                        if(Radio173230.this.audioService != null && Radio173230.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio173230.this.statusText != null) {
                            String noTrack = Radio173230.this.getString(R.string.no_track);
                            if(!Radio173230.this.statusText.equals(noTrack)) {
                                status = "";
                            }
                        }
                    } else {
                        status = Radio173230.this.getString(R.string.no_track);
                    }

                    Radio173230.this.setTrackTitle(status);
                } else if("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message changes
                    // nothing.
                    status = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");
                    if(status != null) {
                        Radio173230.this.setTrackTitle(status);
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's records with the files on storage for each track of the
     * playlist, and returns whether any record changed so onPostExecute redraws the list only when
     * needed. Cancellation is checked before each track.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio173230 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && this.activity.cacheService != null) {
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                int count;
                int i;
                String url;
                if(this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands for the current
                    // item, and the isCurrentPlaylist checks below keep that placeholder from
                    // marking any track as current.
                    AudioItem current = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();

                    for(i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            url = track.uri;
                            boolean isCurrentTrack = track.matches(current);
                            if(this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // A record flagged as cached whose file is gone, or whose storage
                                // is unavailable, loses the flag. A DOWNLOADED record without the
                                // flag gains it when the file exists, and otherwise falls back to
                                // NONE.
                                if(cacheItem.cached) {
                                    if(!(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A QUEUED downloadable non-stream track starts downloading when
                                // downloads are allowed. A track still marked PLAYING or STREAMING
                                // that the service is no longer playing is set to STOPPED.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The track the service is playing gets STREAMING or PLAYING, or
                            // PAUSED; a service that is neither playing nor paused leaves that
                            // track's state as it is.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                CacheItem.CacheState newState;
                                if(this.activity.audioService.isPlaying()) {
                                    newState = this.activity.audioService.isStreaming()?CacheItem.CacheState.STREAMING:CacheItem.CacheState.PLAYING;
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, with the same outcomes
                    // as above, and no playback states are touched.
                    count = this.activity.playlist.size();

                    for(i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if(track != null) {
                            url = track.uri;
                            if(this.activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if(cacheItem.cached) {
                                    if(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setCached(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(storageReady && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setCached(url, true);
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // view still exists.
            boolean changed = ((Boolean)result).booleanValue();
            if(!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to update the service is decided before the playlist field is replaced,
                // because the test compares the service's playlist with the old one.
                boolean updateService = false;
                if(Radio173230.this.audioService != null && (Radio173230.this.audioService.getPlaylist() == null || Radio173230.this.audioService.getPlaylist().isSamePlaylist(Radio173230.this.playlist))) {
                    updateService = true;
                }

                // A loaded list always starts with repeat OFF and takes the stored shuffle order.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = Radio173230.this.getPlaylistOrder();
                Playlist loaded = Radio173230_PlaylistManager.getLoadedPlaylist();
                if(loaded != null) {
                    Radio173230.this.playlist = loaded;
                    Radio173230.this.playlist.repeatMode = repeatMode;
                    Radio173230.this.playlist.shuffleMode = order;
                    Radio173230.this.syncWithServicePlaylist(Radio173230.this.playlist);
                    Radio173230.this.refreshList();
                    // The loaded list is saved straight back and handed to the service when the
                    // service had no playlist or the same one, and then the controls and blink are
                    // refreshed.
                    Radio173230.this.savePlaylist();
                    if(updateService) {
                        Radio173230.this.audioService.setPlaylist(Radio173230.this.playlist);
                        Radio173230.this.audioService.playerType = 3;
                    }

                    Radio173230.this.updatePlaybackUi();
                    if(Radio173230.this.audioService != null && Radio173230.this.isPlayingCurrent() && Radio173230.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio173230.this.startBlinking();
                    }
                }
            } else if("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the playlist is built again from the resource
                // arrays.
                Radio173230.this.expandPlaylist();
            } else if("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if(Radio173230.this.audioService != null && (Radio173230.this.audioService.getPlaylist() == null || Radio173230.this.audioService.getPlaylist().isSamePlaylist(Radio173230.this.playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = Radio173230.this.getPlaylistOrder();
                Playlist loaded = Radio173230_PlaylistManager.getLoadedPlaylist();
                // An expanded list gets the same handling as a loaded one, without the save, and
                // the refresh progress is hidden even when no list arrived.
                if(loaded != null) {
                    Radio173230.this.playlist = loaded;
                    Radio173230.this.playlist.repeatMode = repeatMode;
                    Radio173230.this.playlist.shuffleMode = order;
                    Radio173230.this.syncWithServicePlaylist(Radio173230.this.playlist);
                    Radio173230.this.refreshList();
                    if(updateService) {
                        Radio173230.this.audioService.setPlaylist(Radio173230.this.playlist);
                        Radio173230.this.audioService.playerType = 3;
                    }
                }

                Radio173230.this.hideRefreshProgress();
            } else if("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if("com.mivorio.dev614544.app620622.Radio173230.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // Enum.valueOf throws for a status name that is not a PlaylistStatus constant;
                    // only ERROR_EXPANDING changes the screen, by hiding the refresh progress.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch(errorStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Radio173230.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService;
     * neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else {
                "com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ;
        }
    }
}
