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
 * The activity is its own click listener for the control buttons and its own row click and context
 * menu listener, which is why the list adapter is built with this passed three times.
 */
public class Radio173203 extends MivorioActivity
        implements
            View.OnClickListener,
            AudioListAdapter.ItemClickListener,
            AudioListAdapter.ContextMenuListener
{
    // Configuration
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    protected boolean getHandleCustomWindowColor() { return false; }
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    protected boolean isDetailActivity() { return false; }
    protected boolean isToolbarEnabled() { return true; }
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio173203_activity_title); }

    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it with
     * the fixed key material.
     */
    private static MivorioActivity.ActivityHelper parentResolver = new MivorioActivity.ActivityHelper();
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * True when the track resource arrays need expanding by Radio173203_PlaylistManager. It
     * chooses between the load-or-expand path and building the playlist in place in onCreate,
     * decides whether onStop saves and onRestart reloads, and survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * setupPlaylistAdapter and onServiceConnected first sees both a playlist and a service
     * consumes it and may start track 0.
     */
    private boolean shouldAutoPlay;
    /**
     * Set when a configuration-change retain is requested and cleared again in every onPause.
     */
    private boolean retainingConfig;

    // Layout
    protected LinearLayoutManager layoutManager;
    /**
     * Created in onCreate; several handlers call recyclerView.getAdapter() without a null check,
     * so they depend on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Local broadcasts stay inside this app's process; the same manager registers and unregisters
     * all three receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Inflated on each creation of dialog 2 and then filled from the trackInfo fields by
     * onPrepareDialog; onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The list the adapter shows. It is replaced when the playlist manager reports a loaded or
     * expanded playlist, and replaced by the service's own instance when both hold the same
     * playlist, so list and player then work on one object.
     */
    private Playlist playlist;
    private MetadataTask2 pendingLoader;
    private static boolean ready = true;
    /**
     * One Toast is reused by showToast, so quick repeated taps replace its text instead of
     * queueing a new toast each time.
     */
    private Toast toast = null;

    // Track information
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), cleared when the
     * lookup finishes or is cancelled, and saved as a parcelable so a recreated activity knows a
     * lookup was running and reloads the playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
     * description is laid out; showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;

    /**
     * True while dialog 2 is meant to be on screen; OK and cancel clear it, and onPrepareDialog
     * fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * These six strings are what dialog 2 shows; showTrackInfo fills them, and they round-trip
     * through the saved instance state so a rotated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Last swatch color other than -1; it becomes the music bar background.
     */
    private int toolbarColor;
    /**
     * -1 means not read yet; onCreate fills it from AppInfo, and it is passed to
     * AppInfo.getAppName for the fallback share text.
     */
    int accentColor = -1;

    // Refresh menu item support.
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to start the refresh action view while refreshMenuItem does not exist
     * yet; onCreateOptionsMenu starts it once the item exists, and the flag is kept across
     * recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh menu item stays in the menu; set only for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;

    // Posts track info dialog updates.
    private final Handler handler = new Handler();

    // Playback mode
    private PlayerType playerType = PlayerType.STREAM;

    //====================================================================
    //
    //      S e t t i n g   b a c k g r o u n d / f o r e g r o u n d
    //      c o l o r s
    //
    //

    private int activeColor = -1 & ~(1 << 29);
    /**
     * Both colors start from the same constant and are replaced by the applyToolbarTheme call made
     * at the end of onCreate.
     */
    private int inactiveColor = -1 & ~(1 << 29);

    /**
     * A swatchColor of -1 means no swatch: the control color of the toolbar theme is used instead,
     * and when the theme attribute resolves to 0 the previous activeColor stays. activeColor then
     * tints the play, pause and stop icons and colors the title and time text; each view is looked
     * up and skipped when absent, since the music bar may not have been inflated.
     */
    private void applyToolbarTheme(int swatchColor) {

        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                swatchColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, themeResId));
                activeColor = swatchColor;
            }
        }
        else
            activeColor = swatchColor;

        // inactiveColor defaults to activeColor and changes only when the toolbar theme resolves,
        // taking that theme's accent with activeColor as the fallback argument.
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its color.
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);

        if (stopImageView != null) {
            stopImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Writes the list scroll position to the activity-private preferences from getPreferences,
     * which setupPlaylistAdapter reads back, plus the player state name and current index when a
     * playlist exists. Runs from onPause and before a manual refresh, and writes nothing when no
     * layout manager exists yet.
     */
    private void savePlaybackState() {

        if (layoutManager == null)
            return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        // -1 means no row is fully visible, for example while the list is empty, so the top row is
        // stored instead.
        if (listIndex == -1)
            listIndex = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs == null)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        if (editor == null)
            return;

        editor.putInt("listIndex", listIndex);

        if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        // commit writes synchronously on the calling thread; its success flag is not checked.
        editor.commit();

    }

    //====================================================================
    //
    //      T i m i n g  /  p r o g r e s s  u p d a t i n g
    //
    //

    // Blinks the current time label while paused.
    private boolean timeBlinkOn;
    /**
     * Each run flips the current time label between visible and invisible; timeBlinkOn records
     * which comes next, and the toggle is skipped while the label has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Started when the service pauses this activity's playlist, from the state broadcast as well
     * as right after binding or loading.
     */
    private void startBlinker() {

        if (blinker != null)
            blinker.start();

    }

    /**
     * Stopping also forces the label visible, so a stop that lands on an invisible phase does not
     * leave the time hidden; nothing happens while the label is unknown.
     */
    private void stopBlinker() {

        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    //
    // Updates progress bar and elapsed time view.
    //
    private Runnable progressUpdater = new Runnable() {
        // Each run reads the service position, shows it, and posts itself again 1000 ms later only
        // while the service is playing, so the chain ends by itself on pause or stop.
        // updatePlaybackUi removes pending runs before posting, which keeps a single chain alive.
        // A position of -1 means the service has none, and the label then shows 0:00.
        @Override
        public void run() {
            if (audioService == null)
                return;

            // With a seek bar the progress moves too and the bar carries the repost; without one
            // only the label changes and the label carries it.
            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                int position = audioService.getPosition();

                if (position != -1)
                    setCurrentTime(TimeFormatter.format(position));
                else
                    setCurrentTime("0:00");

                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    //====================================================================
    //
    //      D i a l o g   h e l p e r
    //
    //

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        // The same listener serves both buttons, so callers tell them apart by the which argument;
        // the cancel listener covers back presses and outside taps, which fire neither button.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    //====================================================================
    //
    //      S e t t i n g s / p r e f e r e n c e s   s u p p o r t .
    //
    //

    //
    // Gets the shuffle mode from the saved preference, else the playlist or
    // the service; defaults to sequential.  Never returns null.
    //
    private Playlist.ShuffleMode getPlaylistMode() {

        // A saved name wins over the playlist and the service; a stored name that matches no
        // ShuffleMode constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences modePrefs = getPrefs();
        String savedMode = modePrefs != null ? modePrefs.getString("PLAYLIST_MODE", null) : null;

        if (savedMode != null)
            playlistMode = Playlist.ShuffleMode.valueOf(savedMode);

        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;

    }

    /**
     * A named preferences file, unlike getPreferences, which is keyed by this activity; the
     * shuffle and repeat choices live here under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614544.app620622.AudioActivity", MODE_PRIVATE);
    }

    //
    // Updates the shuffle mode and saves it.
    //
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmation) {

        // Updates this activity's playlist and the service's playlist, which may be the same
        // object, then persists the choice so getPlaylistMode returns it on the next load. A null
        // or empty confirmation changes the mode silently, as the options menu does.
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist audioPlaylist = null;

        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null)
            audioPlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0)
            showToast(confirmation);

    }

    /**
     * The service gets the mode through its setter and the local playlist through its field, and
     * the name is persisted under REPEAT_MODE; with no service or no playlist only the remaining
     * targets change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmation) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0)
            showToast(confirmation);

    }

    /**
     * Builds an empty playlist shell with this screen's path, modes and owner class, hands it to
     * the manager through its static setter, then asks the manager service to expand the track
     * resource arrays into it and save the result to the JSON file. The answer comes back as
     * PLAYLIST_EXPANDED or ERROR, and both end the refresh action started here.
     */
    private void expandPlaylist() {

        // Retrieve and display new playlist.
        Intent expandIntent = new Intent("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio173203_PlaylistManager .class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio173203/radio_playlist_620622_614544_173203";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = Radio173203.this.getClass().getName();

        Playlist currentPlaylist = expander.build();
        // The shell is stored before startService, which only queues the EXPAND intent, so it is
        // in place when the intent is handled.
        Radio173203_PlaylistManager.setCurrentPlaylist(currentPlaylist);

        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILES_RES_ID", R.array.Radio173203_track_files);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio173203_track_titles);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio173203_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio173203_track_types);
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173203_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAction();
    }

    /**
     * Asks the manager to read the saved JSON playlist, passing maxAge in milliseconds; onCreate
     * and onRestart pass 86400000, which is 24 hours, or 0 while track info is showing or being
     * fetched. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.action.LOAD", null, this, Radio173203_PlaylistManager .class);
        loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173203_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist to save is handed over through the same static slot the load and expand paths
     * use, before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.action.SAVE", null, this, Radio173203_PlaylistManager .class);
        saveIntent.putExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.FILENAME", "Radio173203_playlist.json");
        Radio173203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter on the first call and only swaps the playlist into it afterwards,
     * restores the scroll position saved by savePlaybackState, then handles a pending auto-play.
     * An explicit autoPlayTrack from the launching intent takes precedence over shouldAutoPlay,
     * which plays track 0. With no service bound yet both flags are left for onServiceConnected.
     */
    private void setupPlaylistAdapter() {

        if (recyclerView == null)
            return ;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio173203));
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        boolean isCurrent = false;

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                // Reads as isStopped() || (isPaused() && !isCurrent): a stopped service always
                // starts, a service paused on this same playlist keeps its pause, and one paused
                // on another playlist is taken over.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(autoPlayTrack);

                // Cleared whether or not playback started, so later playlist reloads do not play
                // the track again.
                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay) {
                isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(0);
            }
            else
                return ;

            // Reached only through one of the two auto-play branches; the else branch above
            // returns before it.
            shouldAutoPlay = false;
        }

    }

    //
    // Hands the loaded playlist to AudioService, keeping the service's
    // current track when it plays the same playlist.
    //
    private void syncServicePlaylist(Playlist loadedPlaylist) {

        // When the service is playing a different playlist the method returns early and leaves it
        // there. When the service holds a separate copy of the same playlist, the current track is
        // carried over: the service's index is kept if it still points at the service's current
        // item, otherwise the item is searched in the loaded copy, first as an item and then by
        // uri. If the service's playlist equals this.playlist, which callers pass in as
        // loadedPlaylist, the index step is skipped.
        if (audioService == null || loadedPlaylist == null)
            return ;

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.prepare();

            if (!servicePlaylist.isEqualTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
                    return ;

                int index = servicePlaylist.getCurrentIndex();

                // Example: the service copy's index is 4 but item 4 there is not what the service
                // plays; the played item is then searched in the loaded copy, and if neither
                // search finds it the index stays -1 and the loaded copy keeps its own current
                // index.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = loadedPlaylist.indexOf(currentItem);
                        if (index == -1)
                            index = loadedPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        index = -1;
                }

                if (loadedPlaylist.isValidIndex(index))
                    loadedPlaylist.setCurrentIndex(index);
            }

            // Copied even when the index step is skipped, so the loaded copy reports the service's
            // playing, paused or stopped state.
            loadedPlaylist.playerState = audioService.getState();
        }

        audioService.setPlaylist(loadedPlaylist);
        // Every call site in this class sets player type 3 right after handing a playlist to the
        // service.
        audioService.playerType = 3;

    }

    //
    // Applies the toolbar swatch colors to the music controls.
    //
    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {

        // A color of -1 means no swatch: the music bar background is left unchanged, but the
        // contrast color is still passed on, and a -1 there makes applyToolbarTheme fall back to
        // the theme colors.
        if (color != -1) {
            int backgroundColor;

            toolbarColor = color;

            backgroundColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }

        }

        applyToolbarTheme(contrastColor);

    }

    /**
     * Receives a track uri. It gives false for null and for the uri whose lookup last came back
     * empty, which lastBadHtml holds, so a live stream that gave no metadata shows the empty info
     * at once instead of fetching again; any other uri gives true.
     */
    private boolean isNewHtml(String html) {

        if (html == null)
            return false;

        if (html.equals(lastBadHtml))
            return false;

        return true;

    }

    //====================================================================
    //
    //      S e t   a s   s o u n d .
    //
    //

    private int pendingRequestCode = -1;
    /**
     * -1 in both fields means no set-sound request is waiting; the pair survives the trip to the
     * system settings screen and the permission dialog.
     */
    private int pendingTrackIndex = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used for the write-settings screen. Its resultCode is ignored and
        // the permission is checked again; if granted the remembered request resumes, otherwise it
        // is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&  pendingTrackIndex != -1)
                    startSetSound(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // Every request code, including 50, is also passed to the parent.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Remembers the request so onActivityResult can resume it once the user returns from the
     * system screen. The list position is stored in pendingTrackIndex, and startSetSound reads it
     * back. Both pending fields go back to -1 on a negative button or a cancel.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system modify-settings screen for this package;
                                // returning from it lands in onActivityResult with code 50.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614544.app620622"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    //
    // From Android 6.0 on, setting ringtone, notification and alarm sounds
    // needs the modify system settings permission.
    //
    private boolean canWriteSettings() {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true; // Granted at install time before Android 6.0

    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false,
     * which hides the ringtone menu entry and refuses ringtones.
     */
    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    //
    // Checks external storage, the selected item and, for ringtones, the
    // phone, then hands the item to SetRingtoneService.
    //
    private void setAsRingtone(int index, int ringtoneType) {

        // Each failed check shows a long toast naming the problem and returns without starting the
        // service; the checks run in the order storage, playlist, item, live stream, telephony.
        String state = Environment.getExternalStorageState();
        AudioItem currentItem = null;

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index leaves currentItem null, which is reported like a missing item.
        if (playlist.isValidIndex(index)) {
            currentItem = playlist.getItem(index);
        }

        if (currentItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return ;
        }

        // A live stream is refused for all three sound types.
        if (currentItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The item, the playlist's folder and the RingtoneManager type are all the service
        // receives; its outcome comes back as RINGTONE_SET or ERROR broadcasts.
        Intent intent = new Intent(Radio173203.this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_ITEM", currentItem);
        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        Radio173203.this.startService(intent);

    }

    /**
     * pendingTrackIndex holds the list position. requestCode 1, 2 or 3
     * selects ringtone, notification or alarm and also serves as the permission request code, so
     * onRequestPermissionsResult can tell the three apart.
     */
    private void startSetSound(int requestCode, int position) {

        // The pair is stored first so both the rationale dialog and the permission result can find
        // it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {

            // True when the user has denied the permission before without choosing not to be asked
            // again; the confirm dialog then explains before the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode still equals requestCode here unless
                                        // another request replaced it while the dialog was open,
                                        // so the result arrives under that code.
                                        ActivityCompat.requestPermissions(Radio173203.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });

            }
            else {
                // The answer comes to onRequestPermissionsResult with requestCode, and the pending
                // pair stays set until then.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

        }
        else {

            // Permission already granted, so the sound is set now; a code other than 1, 2 or 3
            // matches no case and does nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Nothing is waiting any more, so a later onActivityResult cannot replay this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {

        // pendingTrackIndex is the list position stored by startSetSound; the RingtoneManager
        // type comes from the request code. An empty grantResults array, which the
        // system can deliver when a request is interrupted, counts as a denial.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every code, including ones passed to the parent, so a stale request is not
        // replayed later.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    /**
     * Null or empty messages are ignored; the single Toast is created lazily with empty text and
     * then reused through setText.
     */
    private void showToast(String message) {

        if (message == null || message.length() == 0)
            return ;

        if(toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast  != null) {
            toast.setText(message);
            toast.show();
        }

    }

    //====================================================================
    //
    //      N o w   p l a y i n g   t e x t
    //
    //

    private String getNowPlayingText(AudioItem item) {

        // Builds title (album, artist, year), listing only the non-empty parts with a comma
        // between them, and appends the uri after a space for remote items. For example title
        // Song, no album, artist Band, year 1999 gives Song (Band, 1999). An item without a title
        // falls back to its uri alone, and a null item or one with neither gives an empty string.
        String nowPlaying = "";

        if (item != null) {
            String text;
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            if (title != null && title.length() > 0) {
                boolean showAlbum, showArtist, showYear;

                showAlbum = album != null && album.length() > 0;
                showArtist = artist != null && artist.length() > 0;
                showYear = year != null && year.length() > 0;

                text = title;

                // No parentheses at all when album, artist and year are all empty.
                if (showAlbum || showArtist || showYear) {
                    text += " (";

                    if (showAlbum) {
                        text += album;

                        if (showArtist)
                            text += ", " + artist;

                        if (showYear)
                            text += ", " + year;
                    }
                    else if (showArtist) {
                        text += artist;

                        if (showYear)
                            text += ", " + year;
                    }
                    else if (showYear) {
                        text += year;
                    }

                    text += ")";

                }

                // For remote items the address itself becomes part of the text.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";

                    text += item.uri;
                }

            }
            else {
                // Without a title the uri is used as is, remote or not, and no album, artist or
                // year is added.
                String path = item.uri;

                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
                else {
                    text = "";
                }
            }

            nowPlaying = text;
        }

        // The text is wrapped in the listening_to string, or empty when there is nothing to describe.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

    }

    /**
     * Lower-cases the fixed name Radio and appends _event, so it always returns radio_event.
     */
    private static String getEventName() {

        String eventName = "event";

        final String appName = "Radio";

        eventName = appName.toLowerCase() + "_" + eventName;

        return eventName;

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    // Binding to AudioService.
    private AudioService audioService;
    /**
     * On connect the service instance is read from the binder's reference, and a null from get()
     * is checked by every later step. The callback then refreshes the control bar, restarts the
     * blinker if this playlist is paused, reconciles playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // We've bound to the service; cast the IBinder.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinker();
                }
            }

            // An empty service takes this playlist with auto-start off; a service holding the same
            // playlist wins, and its instance replaces this one and is pushed into the adapter so
            // both share one current index; a service on another playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in setupPlaylistAdapter, read as isStopped() || (isPaused() &&
                // !isCurrent).
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !isCurrent;

                // Both auto-play flags are cleared after one attempt, so a rebind after onStop and
                // onStart does not start playback again.
                if (autoPlayTrack >= 0) {
                    if (canStart)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (canStart)
                        playTrack(0);
                    shouldAutoPlay = false;
                }

            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }

    };

    private AudioCacheService cacheService;
    /**
     * Set on connect and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * On connect the service is kept for the download, cancel, delete and restart context actions
     * and for the cache sync task; switchFile to audio_cache.dat is called before loadAndMerge of
     * Radio173203_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // We've bound to the service; cast the IBinder.
            ServiceBinder binder = (ServiceBinder) service;

            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio173203_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            cacheBound = false;
            pendingLoader = null;
        }

    };

    //
    // AudioService broadcast receiver.
    //
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * All five actions are ignored unless the service is playing this activity's playlist, so
         * playback started from another screen leaves this control bar alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.STATE");
                // The extra holds a PlaybackState constant name; valueOf throws on a null or
                // unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Playing refreshes the bar, which also restarts the progress chain, shows
                    // pause and ends the blink.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    case Stopped:

                        // onStop drops the cached seek bar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinker();

                        // statusText holds the last title set; the title is blanked unless it
                        // already reads no_track, so a stop leaves either an empty line or the
                        // no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    // Preparing already shows the pause button and resets bar and time, before any
                    // audio plays.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinker();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the whole list so each row can show its new status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED".equals(action)) {

                int seekPosition = 0;

                if (seekBar != null) {
                    // A missing extra reads as 0, which shows as the start position.
                    seekPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev614544.app620622.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }

            }
            else if ("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track; while stopped, any other text is blanked unless
                // the title already reads no_track, matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null) {
                        if (!statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }

                setTrackTitle(nowPlaying);

            }
            else if ("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev614544.app620622.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.mivorio.dev614544.app620622.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Errors reuse the title line; a null message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }

            }

        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist loadedPlaylist;

            if ("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Receive and display new playlist.
                boolean isCurrentPlaylist = false;

                // Checked before playlist is replaced: the service counts as current when it holds
                // no playlist or still plays the one shown so far, and only then is the new
                // instance pushed to it below.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    isCurrentPlaylist = true;

                // Repeat is set to OFF on every load, while shuffle comes from the saved
                // preference through getPlaylistMode.
                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio173203_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    // The loaded playlist is written back through the manager right after being
                    // shown.
                    savePlaylist();

                    // isCurrentPlaylist is only true when audioService was non-null at the check
                    // above, so the service call cannot fail on null here.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinker();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Retrieve and display new playlist.
                expandPlaylist();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Receive and display expanded playlist.
                boolean isCurrentPlaylist = false;

                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    isCurrentPlaylist = true;

                repeatMode = Playlist.RepeatMode.OFF;
                shuffleMode = getPlaylistMode();
                loadedPlaylist = Radio173203_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No save request here; the EXPAND intent already set SAVE_AFTER_EXPANDING.
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no playlist came back, so the refresh action always ends with the
                // expansion.
                stopRefreshAction();
            }
            else if ("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.ERROR".equals(action)) {

                // Only an expansion failure ends the refresh action; load and save failures change
                // nothing on screen. A status name that matches no PlaylistStatus constant makes
                // valueOf throw.
                String statusName = intent.getStringExtra("com.mivorio.dev614544.app620622.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

            }

        }

    }

    /**
     * A non-null receiver field means it is registered: onStart registers only null ones, and
     * onStop unregisters and clears them.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR".equals(action)) {
            }

        }

    }

    /**
     * -1 means no requested track; onCreate reads AutoPlayTrack from the launching intent only on
     * a fresh create.
     */
    private int autoPlayTrack = -1;

    //====================================================================
    //
    //      T I T L E ,   C U R R E N T   T I M E   U I   M E T H O D S
    //
    //

    private ImageButton playButton;
    /**
     * Play, pause and stop are cached on first lookup, and updatePlayPauseButtons looks them up
     * again while still null.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * statusText is updated even when the view is missing, so the saved state and the Stopped
     * handling see the latest text. The view is found lazily, and playTrack and onStop clear it so
     * the next call looks it up again.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Lazy lookup as in setTrackTitle; the progress chain and the state handlers all write the
     * label through here.
     */
    private void setCurrentTime(String text) {

        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor first, then reads the item from the adapter; without an item or
     * without a service nothing is sent, though the cursor has already moved. Otherwise the
     * service receives this playlist and a play intent carrying the position.
     */
    private void playTrack(int position) {

        if (playlist != null)
            playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item;

        if (adapter != null) {
            item = adapter.getItem(position);
        }
        else
            item = null;

        if (item != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", position);

                startService(playIntent);

                // Clearing the cached title view makes updatePlaybackUi set the title from the
                // service, since it writes the title only while this field is null.
                trackTitleView = null;

                // An unbound service is bound with the play intent and onServiceConnected then
                // refreshes the bar; when already bound the bar is refreshed at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlaybackUi();
                }

            }

        }

    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getRingtoneTypeName(int type) {

        int resId;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    //====================================================================
    //
    //      C O N T E X T   M E N U   S U P P O R T
    //
    //

    //
    // Overrides ItemClickListener.
    //
    @Override
    public void onItemClick(int position) {

        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return ;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

    }

    //
    // Overrides ContextMenuListener.
    //
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // The group id carries the action and the item id carries the list position, which
        // onContextItemSelected reads back. Invalid positions add nothing. Track info is added
        // only for a real item, and ringtone also needs telephony. With the field defaults only
        // track info and share are added.
        AudioItem item;

        if (playlist == null || !playlist.isValidIndex(position))
            return ;

        item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);

    }

    /**
     * Dispatches on the group id: 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19
     * drive downloads and playback of the chosen position. Handled groups return true; anything
     * else goes to the parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        // The item id is the list position set in onCreateItemContextMenu; -1 marks an item not
        // created there.
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case 1:
                // Write-settings permission is checked first; startSetSound then checks the
                // storage permission, and requestWriteSettingsPermission resumes later through
                // onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        startSetSound(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        startSetSound(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        startSetSound(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            case 4: {
                // Share

                Intent shareIntent = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        int errorResId;
                        String text;

                        if (selectedItem != null) {

                            text = getNowPlayingText(selectedItem);

                            // Falls back to the listening_to text built from the app name when the
                            // item yields no text.
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                            errorResId = 0;

                        }
                        else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }

                        if (errorResId != 0)
                            Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();

                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }

                break;
            }
            case 6: {
                // Track info

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that id reads pendingTrackItem to start the lookup.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }

                break;
            }
            case 11: {
                // Download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Only downloadable files that are not live streams are downloaded.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, so a new
                        // one does not match and reuse an earlier PendingIntent built for another
                        // track.
                        int requestCode = IdGenerator.next();
                        PendingIntent playlistLoadIntent;
                        PendingIntent playPendingIntent = null;
                        Intent loadIntent, intent;
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The PLAY intent carries everything needed to play the track on its own:
                        // the index, player type 3, the playlist id, the manager's action prefix,
                        // the title when present, and a PendingIntent that reloads the playlist
                        // JSON.
                        intent = new Intent("com.mivorio.dev614544.app620622.audio.action.PLAY", null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null)
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_ID", currentPlaylist.id);

                        intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_MANAGER_PREFIX", Radio173203_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.TITLE", title);

                        loadIntent = Radio173203_PlaylistManager.createLoadIntent(this, "Radio173203_playlist.json");
                        playlistLoadIntent = PendingIntent.getService(Radio173203.this, IdGenerator.next(), loadIntent, 0);

                        intent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        // A bound cache service gets the PendingIntent directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts the
                        // cache service.
                        if (playPendingIntent != null) {
                            if (cacheService != null)
                                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            else {
                                intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Leaves the case early after the error toast.
                            break;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();

                    }
                }
                break;
            }
            case 12: {
                // Download

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        // Like case 11 but without auto-play: a bound service downloads directly,
                        // otherwise a DOWNLOAD intent with AUTOPLAY false is sent.
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev614544.app620622.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }

            }
            break;
            case 13: {
                // Cancel download

                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    audioItem = playlist.getItem(index);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }

            }
            break;
            case 14:
            case 15:

                // Groups 14 and 15 both play the chosen position.
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                break;

            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; any other row is ignored.
            case 16:
                // Pause

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;

            case 17:
                // Stop

                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;

            case 18: {
                // Restart from the beginning

                if (audioService != null && playlist != null) {
                    // If this row is the current track of this playlist the service position is
                    // reset too; either way the cached progress for the row's uri is set to 0 when
                    // a cache service is bound, and the list redraws only when something changed.
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.resetPosition();

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(index), 0);

                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }
            case 19: {
                // Delete downloaded file

                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null) {

                        // The cached file is deleted by the bound service, or by a DELETE intent
                        // that starts the cache service.
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev614544.app620622.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev614544.app620622.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }

            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    //====================================================================
    //
    //      D I A L O G   M E T H O D S
    //
    //

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown while
        // info is fetched; other ids go to the parent.
        Dialog dialog = null;

        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
            case 3: {

                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets the item and removes the managed
                        // dialog; with no task running the cancel only closes the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) builds a fresh one through onCreateDialog.
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;

                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: for id 2 it fills the views from the trackInfo fields, and for id
     * 3 it starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                // Fills nothing unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View heading;
                    View separator;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // A null or empty title shows track_has_no_title instead.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    {
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        separator = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        // Each section's heading, divider and text appear only when its field is
                        // non-empty and are removed from layout with GONE otherwise; the same
                        // pattern repeats for album, year, stream info and description.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (separator != null)
                                separator.setVisibility(View.GONE);
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        separator = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (separator != null)
                                separator.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        separator = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }

                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (separator != null)
                                separator.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }

                    }

                    {
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        separator = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (separator != null)
                                separator.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }

                    {
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        separator = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (separator != null)
                                separator.setVisibility(View.VISIBLE);
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll runs after the view has laid out the
                                    // new description; trackInfoScrollY restores the offset saved
                                    // before recreation.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }

                            }
                        }
                        else {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (separator != null)
                                separator.setVisibility(View.GONE);
                            if (textView != null)
                                textView.setVisibility(View.GONE);
                        }
                    }

                }

                break;
            case 3:
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem != null) {

                    // Live streams use StreamInfoTask2 unless the uri last produced empty info, in
                    // which case the empty result is shown at once without a task.
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo2 info) {
                                    showTrackInfo(trackItem, info);
                                }
                            };
                            StreamInfoTask2 streamTask = new StreamInfoTask2(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        }
                        else {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo2 info) {
                                showTrackInfo(trackItem, info);
                            }
                        };

                        // Assets are opened through the AssetManager, under the playlist folder
                        // when it is non-empty; for example folder music and uri a.mp3 open
                        // music/a.mp3.
                        if (trackItem.isAsset()) {
                            MetadataTask asyncTask = new MetadataTask(callback);
                            AssetFileDescriptor afd;

                            trackInfoTask = asyncTask;

                            try {
                                String path = trackItem.uri;

                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder))
                                    afd = getAssets().openFd(audioFolder + "/" + path);
                                else
                                    afd = getAssets().openFd(path);

                                // The opened descriptor goes to MetadataTask, which reports
                                // through the same callback.
                                asyncTask.execute(afd);
                            }
                            catch (IOException e) {
                                // A failed open abandons the lookup: task and item are cleared and
                                // the progress dialog is removed on a later handler turn, after
                                // this preparation has finished.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }

                                return;
                            }
                        }
                        else { // Standard non-streaming file
                            // Files that are neither assets nor live streams are looked up by uri
                            // with StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(trackItem.uri);
                        }
                    }

                    break;
                }

                // Reached only when no item is pending, for example after a restore; the empty
                // progress dialog is removed on a later handler turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }

                break;
            default:
                break;
        }
    }

    //====================================================================
    //
    //      T R A C K   I N F O   U T I L I T Y   M E T H O D S
    //
    //

    //
    // Closes the progress dialog and shows the track info dialog with the
    // title, stream status and description.
    //
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {

        // Task and item are cleared at once, outside the posted block. The dialog swap, the field
        // updates and showDialog(2) are posted to the handler, which was created on the main
        // thread, so they run together there.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(3);

                    String shoutcastText = "";

                    // TrackInfo2.empty() is compared by reference. With real info the song title
                    // goes under the item title after a blank line, for example Station, an empty
                    // line, then Tune, and the stream section lists online or offline status,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != TrackInfo2.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        boolean hasSongTitle = info.getSongTitle().length() > 0;

                        trackInfoTitle = hasSongTitle ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

                        // Any non-zero streamStatus counts as online.
                        shoutcastText += getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastText += lineSeparator;
                        shoutcastText += getString(R.string.metadata_bitrate, info.bitrate);

                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied so onPrepareDialog hides their sections;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    // Remembering the uri of an empty result makes isNewHtml skip a new lookup for
                    // the same stream; a successful lookup leaves the last recorded uri in place.
                    if (info == null || info == TrackInfo2.empty())
                        lastBadHtml = item.uri;

                }
            });
        }

    }

    //
    // The lookup is over: no task or item is pending any more.
    //
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    //
    // Drops the info dialog, so the next showDialog() builds its views
    // from the fields.
    //
    void updateTrackInfoViews() {
        removeDialog(2);
    }

    //
    // Has the options menu prepared again, so it sees the new state.
    //
    void refreshTrackInfoMenu() {
        supportInvalidateOptionsMenu();
    }

    //====================================================================
    //
    //      Button support methods.
    //
    //

    @Override
    public void onClick(View v) {

        // Play hands this playlist to the service and sends the current index, or 0 without a
        // playlist; pause and stop just send the service's actions. All three return early when
        // there is no service.
        Intent serviceIntent;

        if (v == null)
            return ;

        switch (v.getId()) {
            case R.id.play:
                if (audioService == null)
                    return ;
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.pause:
                if (audioService == null)
                    return ;
                serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                break;
            case R.id.stop:
                if (audioService == null)
                    return ;
                serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
                break;
            // Previous and next go through the service only when it plays this playlist; otherwise
            // they move this playlist's cursor and redraw the list without starting playback.
            case R.id.prev:
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:

                // Toggles between sequential and shuffle.
                switch(getPlaylistMode()) {
                    // SEQUENTIAL switches to SHUFFLE, and any other mode switches back to
                    // SEQUENTIAL.
                    case SEQUENTIAL:
                        // Make shuffle.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        // Make sequential.
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
                break;
            case R.id.indicator_repeat:

                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; with no playlist the mode reads as OFF,
                // so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    //====================================================================
    //
    //      L i f e c y c l e   m e t h o d  s u p p o r t .
    //
    //

    private boolean serviceBound = false;
    /**
     * onStart skips binding while either flag is set, and playTrack binds when not bound and sets
     * serviceStarting; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceStarting = false;
    /**
     * These flags decide which context menu entries appear and which set-sound and share actions
     * run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean shareMenuVisible = true;

    private int lastRotation = -1;

    //
    // Overrides Activity.
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio173203_activity_title);

        // Attach music bar.

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        // The stub is replaced by the radio control bar; NO_ID leaves the inflated root with the
        // id from its own layout, and a null result hides the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null)
                viewStub.setVisibility(View.GONE);
        }

        // Only play, pause and stop get this activity as click listener here.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAccentColor(this);

        boolean gettingTrackInfo = false;

        // Restores the track info dialog state, the title line, the refresh action flags and
        // playlistExpandable, under the keys onSaveInstanceState writes.
        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a lookup was running when the activity went away.
            gettingTrackInfo = pendingTrackItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh create reads the auto-play track, so recreation after a rotation does
            // not request it again.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 is armed only for a fresh launch that did not come from a
        // notification.
        this.shouldAutoPlay = savedInstanceState == null && !fromNotification;

        // When the manager is not busy, an expandable list is loaded from the saved JSON, with max
        // age 0 while track info is involved and 24 hours otherwise; a fixed list is built
        // straight from the four resource arrays and shown at once.
        if (!Radio173203_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Radio173203_track_types, R.array.Radio173203_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio173203/radio_playlist_620622_614544_173203";
                expander = expander.fromResources(this, R.array.Radio173203_track_files, R.array.Radio173203_track_titles, R.array.Radio173203_track_descriptions, R.array.Radio173203_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = Radio173203.this.getClass().getName();

                playlist = expander.build();

                setupPlaylistAdapter();
            }

        }
        else {
            // While the manager is already busy no request is sent here; a fresh start still
            // decides whether the refresh item is needed, and a running expansion turns the
            // refresh action on.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio173203_track_types, R.array.Radio173203_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio173203_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);

    }

    /**
     * Loads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    }

    //
    // From Activity.
    //
    @Override
    protected void onUserLeaveHint() {
    }

    //
    // From Activity.
    //
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that a configuration-change retain is under way; onPause clears the flag.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
        // onServiceConnected.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.mivorio.dev614544.app620622.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev614544.app620622.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, so repeated starts
        // do not register twice.
        if (audioReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614544.app620622.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }

        }

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614544.app620622.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }

        }

        if (playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614544.app620622.Radio173203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }

        }

        // Does nothing until the service is bound and plays this playlist.
        updatePlaybackUi();

    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists react: an EXPANDED status expands again, SAVED reloads with a
        // 24-hour max age, and other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Radio173203_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }

    }

    //
    // Overrides Activity.
    //
    @Override
    protected void onStop() {

        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable && !Radio173203_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was started or completed, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the blinker and any pending progress run before the views are forgotten.
        stopBlinker();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        // Ends the refresh action view and clears the remembered request.
        stopRefreshAction();

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

    //
    // Overrides Activity.
    //
    @Override
    protected void onPause() {

        super.onPause();

        // Saves scroll and playback state on every pause, which also covers a later stop or
        // destroy.
        savePlaybackState();

        retainingConfig = false;

    }

    //
    // Overrides Activity.
    //
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        // Cancels any running lookup, then drops the pending item and the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // This screen uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Saved only while a lookup runs; onCreate uses its presence to detect that.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll is read just before saving; when the dialog is not showing the key
        // is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    //
    // Overrides Activity.
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every case that handles its item leaves handled true; the rest fall through to the
        // parent.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";

                // When the service is active its now-playing text is used unless it is the
                // no_track text, followed by the remote uri of its current item; otherwise the
                // current playlist item is described. Example: service text T and a remote item
                // with uri u give the listening_to text for T, a space, then u.
                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();
                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";

                        text += selectedItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing to describe, the text falls back to listening_to built from the app
                // name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                break;
            }
            case R.id.goto_current_track:

                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one the item goes to the parent.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            case R.id.refresh: {

                // Saves the scroll position before expanding, so the rebuilt list scrolls back to
                // it.
                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            }
            default:
                handled = false;
                break;
        }

        // Returns the parent's answer for unhandled items.
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
            else
                return true;
        }

        return true;
    }

    /**
     * Puts share on the action bar with its icon when shareMenuVisible, otherwise removes it.
     */
    private void showMenuButtons(Menu menu) {
        MenuItem item;

        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }

            }

        }
        else {
            menu.removeItem(R.id.share);
        }

    }

    //
    // Overrides Activity.
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();

        // The refresh item is kept only when needRefreshAction is set; a spin requested before the
        // menu existed starts now.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        showMenuButtons(menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    //
    // From Activity.
    //
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * expandActionView shows the item's action view; without a menu item yet, the request is
     * remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;

    }

    /**
     * Collapses the action view when there is one and always clears the remembered request.
     */
    private void stopRefreshAction() {

        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;

    }

    /**
     * Only assigned in the Stopped handling and cleared in onStop; the progress updater and
     * position broadcasts fall back to the label alone while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Does nothing unless the service plays this playlist. For an active service it shows the
     * title, only while the title view is not cached, the position or 0:00, and restarts the
     * one-second progress chain while playing; an inactive service shows 0:00. The buttons are
     * then set from isPlaying.
     */
    private void updatePlaybackUi() {

        if (audioService == null || !isPlayingPlaylist())
            return ;

        if (audioService.isActive()) {

            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int position = audioService.getPosition();

            if (position != -1)
                setCurrentTime(TimeFormatter.format(position));
            else
                setCurrentTime("0:00");

            if (audioService.isPlaying() && currentTimeView != null) {
                // Removing first keeps a single progress chain however often this runs.
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            setCurrentTime("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Pause shows only while audio plays this playlist, and play and pause are always set
     * opposite. Example: the service playing another screen's playlist leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isAudioPlaying) {

        boolean showPause = isAudioPlaying && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }

    }

    /**
     * The gate used across the screen: true only with a service and a playlist that isSamePlaylist
     * matches against the service's playlist.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Last title text set through setTrackTitle, saved across recreation.
     */
    private String statusText;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    //====================================================================
    //
    //      C a c h e   s t a t u s   s y n c
    //
    //

    //
    // Brings the cache states of the playlist items in line with the
    // cached files and the current playback.
    //
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, since every step reads the playlist and services through it.
         */
        Radio173203 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed; with no playlist
         * or no cache service it returns false at once, and the loop checks isCancelled before
         * each item.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed = false;

            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }

            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean downloadAllowed = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean playingThisActivity = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist plays, an empty placeholder item stands in for the current
                // item, and the later playing checks are gated by playingThisActivity as well.
                AudioItem currentItem = playingThisActivity ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int size = activity.playlist.size();

                for (int index = 0; index < size && !isCancelled(); index++) {

                    AudioItem item = activity.playlist.getItem(index);

                    if (item == null)
                        continue;

                    boolean isPlayingItem, downloadPermissible;

                    String path = item.uri;

                    isPlayingItem = item.matches(currentItem);

                    if (activity.cacheService.isDownloaded(path)) {

                        CacheItem cacheItem = activity.cacheService.getItem(path);
                        CacheItem.CacheState cacheState;

                        // A cached entry whose storage is unavailable, whose file name is empty,
                        // or whose file is gone loses its cached flag.
                        if (cacheItem.cached) {
                            // Cached file
                            downloadPermissible = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!downloadPermissible) {
                                activity.cacheService.setCached(path, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // Streamed file
                            downloadPermissible = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                            // A DOWNLOADED entry not yet marked cached becomes cached when its
                            // file exists, or drops back to NONE otherwise; either way the list
                            // needs redrawing.
                            if (downloadPermissible) {
                                activity.cacheService.setCached(path, true);
                            }
                            else {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        cacheState = cacheItem.state;

                        // From here downloadPermissible means only that downloads are allowed now;
                        // a QUEUED item that is downloadable and not live then starts downloading.
                        downloadPermissible = downloadAllowed;

                        if (downloadPermissible && cacheState == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.uri);
                            }

                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            // An entry still marked playing or streaming is set to STOPPED unless
                            // it is this playlist's current item.
                            if (!playingThisActivity || !isPlayingItem) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                    }

                    // The current item of this playlist gets STREAMING or PLAYING while playing
                    // and PAUSED while paused; a stopped service leaves its state as set above.
                    if (playingThisActivity && isPlayingItem) {

                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                            }
                            else {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }

                }

            }
            else {
                // Without an audio service only the file checks run; playing states are not
                // touched.
                boolean downloadPermissible;
                int size = activity.playlist.size();

                for (int index = 0; index < size && !isCancelled(); index++) {

                    AudioItem item = activity.playlist.getItem(index);

                    if (item == null)
                        continue;

                    String path = item.uri;

                    if (activity.cacheService.isDownloaded(path)) {
                        CacheItem cacheItem = activity.cacheService.getItem(path);

                        if (cacheItem.cached) {
                            downloadPermissible = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!downloadPermissible) {
                                activity.cacheService.setCached(path, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            downloadPermissible = storageAvailable && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                            if (downloadPermissible) {
                                activity.cacheService.setCached(path, true);
                            }
                            else {
                                activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                    }
                }
            }

            // Boxed into a Boolean because the raw AsyncTask returns Object.
            return new Boolean(changed);

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {

            // Redraws the list on the main thread only when something changed and the task was not
            // cancelled.
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null){
                    adapter.notifyDataSetChanged();
                }

            }
        }

    }

}
