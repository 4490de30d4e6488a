/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, seek and mode commands to a bound AudioService as start-service intents.
 * onStart binds AudioService and AudioCacheService and registers local receivers for player state,
 * ringtone results and playlist-manager events. onStop saves an expandable playlist, cancels the
 * cache task, unbinds the services and unregisters the receivers. Expandable playlists come from a
 * playlist manager service that loads, expands and saves them and reports back by broadcast; other
 * playlists are built directly from resource arrays. Shuffle and repeat modes are persisted in
 * shared preferences and applied to both the activity's and the service's playlist.
 */
package com.dralerio.lagureggaebarat;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.view.SubMenu;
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

import com.dralerio.lagureggaebarat.Playlist.RepeatMode;
import com.dralerio.lagureggaebarat.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so PlaylistAdapter reports taps and long-presses by position into
 * this activity.
 */
public class Audio609716 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances; only isParentReachable uses it, passing this activity and the
     * "material" tag.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the label has not been looked up yet; onCreate fills it through AppInfo.getLabelId.
     * The share paths use it for the fallback "listening to <app name>" text when no track text is
     * available.
     */
    int appLabelId = -1;

    /**
     * Obtained in onCreate, before onStart registers the receivers. All three receivers register
     * and unregister through it, so they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    // PlaylistAdapter.ItemClickListener

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row that has no adapter
        // position, are dropped before the playlist is touched.
        if (position < 0) {
            return;
        }

        // playTrackAt moves the playlist's current index and sends the play intent; the two calls
        // after it return values that are not used here.
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ItemContextMenuListener

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The menu is only built for positions the playlist accepts. The group id of each added
        // item selects the action and the item id carries the row position, which
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Group 6 opens the track-info flow; it is only offered when the row has an item whose
            // title can head the menu.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones are only offered on devices with phone service
        if (ringtoneMenuEnabled && hasPhoneService()) {
            // hasPhoneService also returns true when no TelephonyManager is available, so the
            // ringtone entry is hidden only when the device reports PHONE_TYPE_NONE.
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Appearance-related fields and methods
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is saved in instance state and compared with the
     * no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * bindRequested it keeps onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStop still unbinds
     * a binding that is pending.
     */
    private boolean bindRequested = false;

    /**
     * Tracks the binding to the cache service; set in cacheConnection.onServiceConnected and
     * cleared on disconnect or in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheCallbacks cacheCallback;

    /**
     * Created anew each time the cache service connects and cancelled in onStop, so at most one
     * task is referenced at a time.
     */
    private Audio609716.CacheStatusTask cacheTask;

    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible, which makes it blink
     * while playback is paused. blinkVisible holds the state to apply on the next tick.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /*
     * Updates the seek bar and the current time once a second while the service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        // Updates the seek bar and the current-time label once a second. It reschedules itself
        // only while the service reports isPlaying, so the loop ends by itself once playback
        // pauses or stops. updateSeekBar starts it.
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                // getCurrentPosition returns -1 when the service has no position to report; that
                // case shows "0:00".
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Remembers which ringtone action is waiting on permission dialogs or the system settings
     * screen: 1 ringtone, 2 notification, 3 alarm. It is reset to -1 on every finish or cancel
     * path.
     */
    private int pendingRequestCode = -1;
    /**
     * Track position that belongs with pendingRequestCode; onRequestPermissionsResult and
     * onActivityResult read it instead of their own arguments.
     */
    private int pendingTrackIndex = -1;

    private PlaylistManagerReceiver playlistReceiver;

    // Playlist-related fields
    private Playlist playlist;
    /**
     * Used both for scrolling and by saveListPosition to find the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True while the track-info dialog (id 2) should be shown. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The track* fields are filled by fillTrackInfo and the track-info callback, read by
     * onPrepareDialog for dialog 2, and saved in instance state so the dialog content survives
     * recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll of the description in dialog 2; captured in onSaveInstanceState and applied
     * again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when the fetch
     * ends or the progress dialog is cancelled, and saved as "GettingTrackInfo" so onCreate knows
     * a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * Running track-info task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URL whose metadata request last ended with error code -3 or -1. isNewFailedUrl
     * compares against it so the same URL is not requested again; it is saved under the key
     * "LastBad7Html". Marked volatile; the download listener's onError writes it.
     */
    volatile String lastFailedUrl;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the resource arrays describe a playlist the manager service must expand. It
     * decides whether onStop saves the playlist and whether onRestart reloads it, and is saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item from the options menu; it stays null unless refreshNeeded was set when the menu
     * was built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be shown once the menu exists; onCreateOptionsMenu
     * checks it because an expansion can start before the menu is created.
     */
    private boolean refreshProgressOn;
    /**
     * Whether the options menu keeps its refresh item; only expandable playlists need it.
     */
    private boolean refreshNeeded;
    /**
     * When true and the service is connected, refreshList and onServiceConnected start track 0.
     * onCreate sets it false.
     */
    private boolean refreshPending;
    /**
     * Track to start, taken from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * refreshList or onServiceConnected uses it once and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused, so quick mode changes replace the text on screen instead of queuing
     * more toasts.
     */
    private Toast toast = null;

    /**
     * Starting tints for the control icons until applyThemeColors replaces them with theme-derived
     * colors.
     */
    private int primaryIconColor = -536870913;
    private int secondaryIconColor = -536870913;

    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    /**
     * These four flags gate both adding the context-menu items and acting on them in
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionEnabled = true;

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so
     * track-info results posted to it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    // Implementation

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        // Inflate the menu; this adds items to the app bar.
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share action is always shown in the app bar with a fixed
        // icon; otherwise the item is removed from the inflated menu.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh is possible. If an expansion began before
        // the menu existed, refreshProgressOn makes showRefreshButton run now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressOn) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu opens, so the checked shuffle and repeat sub-items always follow
        // the current modes, which come from the saved preferences first.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode playlistShuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                int selectedId = (playlistShuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedItem = shuffleSubMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode playlistRepeatMode = getRepeatMode();
                // Starts at "off" in case the switch matches none of its cases.
                int selectedId = R.id.repeat_mode_off;
                switch (playlistRepeatMode) {
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem selectedItem = repeatSubMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        ShuffleMode shuffleMode = null;
        RepeatMode repeatMode = null;
        boolean handled = false;
        switch (item.getItemId()) {
            // This action only shows a toast and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives; expandPlaylist also shows the refresh progress.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Share text is chosen in order: the service's now-playing text unless it is the
                // no_track placeholder, plus the current item's uri when that item is remote;
                // otherwise the playlist's current item through getNowPlayingText; otherwise the
                // app name. Example: title "Song" on a remote item gives listening_to("Song")
                // followed by a space and the uri.
                if (audioService != null && audioService.hasMedia()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currItem = audioService.getCurrentItem();
                    if (currItem != null && currItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(shareIntent);
                handled = true;
                break;
            // The shuffle cases leave handled false, so the result comes from the base class's
            // onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are only handled when a playlist exists; otherwise the base class
                // gets the item.
                if (playlist != null) {
                    repeatMode = RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    // The intent uses the service's own stop action and class so it reaches the
                    // service instance that is running.
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; an id of -1 is not
        // a track and goes to the base class.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 need write-settings access and then storage permission. canWriteSettings
        // is true below API 23, so those devices go straight to the storage step; otherwise the
        // system settings screen opens first and onActivityResult continues the flow.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    // message_id stays 0 when the share intent was built; a non-zero value picks
                    // the error toast.
                    int message_id = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selected_item = playlist.getItem(trackIndex);
                        if (selected_item != null) {
                            String nowPlayingText = getNowPlayingText(selected_item);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            message_id = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        message_id = R.string.error_no_playlist;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else if (message_id != 0) {
                        Toast.makeText(this, message_id, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 6 stores the item and opens progress dialog 3; onPrepareDialog for id 3 starts
            // the fetch from pendingItem.
            case 6: {
                AudioItem audioItem;
                if (playlist != null && (audioItem = playlist.getItem(trackIndex)) != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
                break;
            }
            case 11: {
                AudioItem selectedItem;
                // Group 11 downloads and then plays; only downloadable items that are not live
                // streams qualify.
                if (playlist != null && (selectedItem = playlist.getItem(trackIndex)) != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator, because
                    // PendingIntents whose intents differ only in extras would otherwise match an
                    // existing one and be reused.
                    int autoplayRequestCode = IdGenerator.nextId();

                    Playlist autoplayPlaylist = playlist;
                    String autoplayTrackTitle = selectedItem.title;
                    // The play intent carries everything needed to resume playback without this
                    // activity: track index, player type, playlist id, the manager's action
                    // prefix, the title, and a PendingIntent that reloads the saved playlist file.
                    final Intent autoplayIntent = new Intent("com.dralerio.lagureggaebarat.audio.action.PLAY", null, this, AudioService.class);
                    autoplayIntent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", trackIndex);
                    autoplayIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
                    if (autoplayPlaylist != null) {
                        autoplayIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_ID", autoplayPlaylist.id);
                    }
                    autoplayIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_MANAGER_PREFIX", Audio609716_PlaylistManager.getActionPrefix());
                    if (autoplayTrackTitle != null && !autoplayTrackTitle.isEmpty()) {
                        autoplayIntent.putExtra("com.dralerio.lagureggaebarat.extra.TITLE", autoplayTrackTitle);
                    }
                    final Intent playlistLoadIntent = Audio609716_PlaylistManager.createLoadIntent(this, "Audio609716_playlist.json");
                    autoplayIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(),
                            playlistLoadIntent, 0));
                    final PendingIntent autoplayPending = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
                    if (autoplayPending != null) {
                        // A bound cache service is called directly. Otherwise the same request
                        // goes out as a DOWNLOAD intent with the autoplay flag and PendingIntent
                        // as extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selectedItem.uri, false, true, autoplayPending);
                        } else {
                            Intent downloadIntent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY_INTENT", autoplayPending);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Group 12 downloads only and uses the same bound-or-intent choice as group 11, with
            // autoplay false.
            case 12: {
                AudioItem selectedItem;
                if (playlist != null && (selectedItem = playlist.getItem(trackIndex)) != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                    Intent downloadIntent;
                    if (audioCacheService != null) {
                        audioCacheService.download(selectedItem.uri);
                    } else {
                        downloadIntent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                        downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            }
            case 13: {
                AudioItem selectedItem;
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null && (selectedItem = playlist.getItem(trackIndex)) != null) {
                    audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) act only when the service is on this playlist and this
                // row is its current track. retryCount is reset and autoplay is turned off first.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
                break;
            case 18:
                boolean playlistNeedsRefresh = false;
                if (audioService != null && playlist != null) {
                    // For the playing row the service seeks to 0 and the cached progress is reset.
                    // For any other row only the stored progress is reset, and only with a bound
                    // cache service. The adapter then redraws so the row's progress display
                    // updates.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        playlistNeedsRefresh = true;
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        playlistNeedsRefresh = true;
                    }
                    if (playlistNeedsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: {
                AudioItem selectedItem;
                if (playlist != null && (selectedItem = playlist.getItem(trackIndex)) != null) {
                    if (audioCacheService != null) {
                        // Deletes through the bound cache service, or sends a DELETE intent when
                        // the service is not bound.
                        audioCacheService.deleteCachedFile(selectedItem.uri);
                    } else {
                        Intent cacheIntent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", selectedItem.uri);
                        startService(cacheIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every matched group reports the item as consumed, even when its guard conditions stopped
        // the action.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned before onStart, which registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609716_activity_title);

        // inflate the ViewStub
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons are only looked up here to attach this activity as listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // gettingTrackInfo records that a track-info fetch was running when state was saved.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Key names here must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown at once so it appears before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if the intent has our data
        Intent intent = getIntent();
        // autoPlayTrack is read from the launching intent; -1 when the extra is missing.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // If the manager is not already loading, an expandable playlist is requested from it; the
        // max age is 0 when the track-info dialog was showing or a fetch was pending, otherwise
        // the manager's default. A non-expandable playlist is built directly from the four
        // resource arrays.
        if (!Audio609716_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609716_track_types, R.array.Audio609716_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Get the playlist from the playlist manager
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? Audio609716_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same id as the template in expandPlaylist.
                builder.id = "Audio609716/playlist_0";
                Playlist.PlaylistBuilder builder_completed = builder.addTracks(this, R.array.Audio609716_track_files,
                        R.array.Audio609716_track_titles,
                        R.array.Audio609716_track_descriptions,
                        R.array.Audio609716_track_types);
                builder_completed.type = Playlist.PlaylistType.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, so the new playlist matches
                // the indicators and the menu.
                builder_completed.shuffleMode = getShuffleMode();
                builder_completed.repeatMode = getRepeatMode();
                builder_completed.ownerClassName = getClass().getName();
                playlist = builder_completed.build();
                refreshList();
            }
        } else {
            // When the manager is already loading, this activity waits for its broadcast. A fresh
            // start (no saved state) still works out the expandable flags here, and the refresh
            // progress is shown when the manager is expanding.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio609716_track_types, R.array.Audio609716_track_files);
            }
            if (Audio609716_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // AdHelper fills the layout; onDelayedAdLoad repeats the same call.
        AdHelper.loadBanner(this, adLayout);

        // Records the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply theme colors
        applyThemeColors(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Looks the ad layout up again and reloads the banner after the base class's delayed-load
        // hook.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent audioServiceIntent = null;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play first hands the activity's playlist to the service, then sends PLAY
                    // with that playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServiceIntent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioServiceIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service is on this playlist, prev and next go to the service. Otherwise
                // only the playlist's current index moves and the rows redraw, and nothing starts
                // playing.
                if (isPlayingThisPlaylist()) {
                    audioServiceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming
                // the new state.
                ShuffleMode curShuffleMode = getShuffleMode();
                if (curShuffleMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode curRepeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                switch (curRepeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    private void showRefreshButton() {
        // The refresh item's expanded action view shows progress. Without a menu item yet, the
        // request is kept in refreshProgressOn for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressOn = false;
        } else {
            refreshProgressOn = true;                      // in case we haven't created the refresh button yet
        }
    }

    /**
     * Collapses the progress view when the item exists and always clears the pending request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressOn = false;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        // Dialog id 2 is the track-info sheet and id 3 the progress dialog shown while info is
        // fetched.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Clearing showingTrackInfo stops the dialog from being reopened
                                // from saved state after it was dismissed.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so the next showDialog(3) creates it again.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each optional field shows its heading, divider line and text only when the value
                // is non-empty, and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View urlHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View urlLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView urlTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (urlHeadingView != null) {
                            urlHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (urlLineView != null) {
                            urlLineView.setVisibility(View.VISIBLE);
                        }
                        if (urlTextView != null) {
                            urlTextView.setText(trackShoutcast);
                            urlTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (urlHeadingView != null) {
                            urlHeadingView.setVisibility(View.GONE);
                        }
                        if (urlLineView != null) {
                            urlLineView.setVisibility(View.GONE);
                        }
                        if (urlTextView != null) {
                            urlTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs after the dialog is laid out; a
                                // scroll requested before layout has no content height to move
                                // within.
                                sv.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem ai = pendingItem;
                if (ai != null) {
                    // Live streams fetch station metadata through DownloadManager unless this URL
                    // is lastFailedUrl; in that case the dialog opens at once with an empty
                    // result, which shows only the title and description.
                    if (ai.type.isLiveStream()) {
                        if (isNewFailedUrl(ai.uri)) {
                            pendingItem = ai;
                            DownloadManager.DownloadListener callback = new DownloadManager.DownloadListener() {
                                @Override
                                public void onDownloadFinished(final DownloadResult result) {
                                    showTrackInfo(ai, result);
                                }

                                @Override
                                public void onError(final String url, final int code) {
                                    // These two error codes mark the URL so the next request for
                                    // it skips the download.
                                    if (code == -3 || code == -1) {
                                        lastFailedUrl = url;
                                    }
                                }
                            };
                            DownloadManager task = new DownloadManager(callback);
                            infoTask = task;
                            task.execute(ai.uri);
                        } else {
                            showTrackInfo(ai, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = ai;
                        // The callback posts its work to the handler so dialog calls happen on the
                        // UI thread. It removes the progress dialog, fills the base fields,
                        // overlays artist, album and year from the tag info when present, and
                        // opens dialog 2.
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo audioInfo) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(ai, null);
                                            if (audioInfo != null) {
                                                trackArtist = audioInfo.artist;
                                                trackAlbum = audioInfo.album;
                                                trackYear = audioInfo.year;
                                            }
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset items read their tags from an asset file descriptor; other items
                        // are read from their uri by RemoteInfoTask.
                        if (ai.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                // Assemble the asset path
                                String playlistFolderName = playlist != null ? playlist.folder : null;
                                // The asset path gets the playlist folder as a prefix when one is
                                // set. Example: folder "songs" and uri "a.mp3" open "songs/a.mp3".
                                String assetName = ai.uri;
                                if (playlistFolderName != null && !"".equals(playlistFolderName)) {
                                    assetName = playlistFolderName + "/" + assetName;
                                }
                                task.execute(Audio609716.this.getAssets().openFd(assetName));
                            } catch (final IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override public void run() {
                                            removeDialog(3);
                                            Audio609716.this.showTrackInfo(ai, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(ai.uri);
                        }
                    }
                } else {
                    // With no pending item, as can happen after recreation, the progress dialog is
                    // removed in a posted runnable rather than during its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    private void fillTrackInfo(final AudioItem ai, final DownloadResult result) {
        String trackShoutcast;
        // DownloadResult.empty() is compared by reference and treated like null. Example: item
        // title "Radio" and result title "Song" give "Radio", two line separators, then "Song".
        // The statistics block gets one line each for status, current and unique listeners, peak,
        // max and bitrate.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackTitle = (result.getTitle().length() > 0) ? ai.title + lineSeparator + lineSeparator + result.getTitle() : ai.title;
            trackShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            this.trackTitle = ai.title;
            trackShoutcast = "";
        }
        this.trackShoutcast = trackShoutcast;
        // Artist, album and year are cleared here; the tag-info callback sets them afterwards for
        // non-stream items.
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackDescription = ai.description;
    }

    private void showTrackInfo(final AudioItem ai, final DownloadResult result) {
        // The task state is cleared at once; the dialog swap is posted so it runs on the UI
        // thread, in the same order as the tag-info callback.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(ai, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(ai.uri);
                }
            });
        }
    }

    private SharedPreferences getPrefs() {
        // One private preferences file holds the modes: "REPEAT_MODE" and "PLAYLIST_MODE" store
        // the enum constant names.
        return getSharedPreferences("com.dralerio.lagureggaebarat.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode loadRepeatMode() {
        RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key gives OFF. Enum valueOf throws IllegalArgumentException if the stored
            // string is not a constant name.
            String val = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            result = RepeatMode.valueOf(val);
        }
        return result;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String val = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            result = ShuffleMode.valueOf(val);
        }
        return result;
    }

    private ShuffleMode getShuffleMode() {
        // The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
        // when loading returns null.
        ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
        RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = RepeatMode.OFF;
            }
        }
        return result;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class; "listIndex" is written by
        // saveListPosition.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int savedPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1 (no row fully visible) becomes 0. The
            // playlist's player state and current index are saved beside it, and commit writes
            // them synchronously.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentPosition == -1) {
                currentPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void playTrackAt(final int position) {
        if (playlist != null ) {
            // The playlist index moves even when the service is not bound; playback only starts
            // when the adapter has an item at the position and audioService is set.
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is always the PlaylistAdapter installed by refreshList, so this cast holds
        // once refreshList has run.
        PlaylistAdapter playlistAdapter = (adapter != null ? (PlaylistAdapter)adapter : null);
        AudioItem audioItem = (playlistAdapter != null ? playlistAdapter.getItem(position) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", position);
                startService(audioServiceIntent);

                // titleView is cleared so the next setTrackTitle looks the view up again.
                titleView = null;
                // When not yet bound, the play intent is also used to bind, and onServiceConnected
                // later updates the seek bar. When bound, the seek bar updates now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setShuffleMode(final ShuffleMode newMode, final String newModeDescription) {
        // The activity's playlist is reshuffled when SHUFFLE is chosen. The service's playlist
        // gets the same mode but is only reshuffled when it is not identical to the activity's, so
        // a shared playlist is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist curPlaylist = null;
        if (audioService != null) {
            curPlaylist = audioService.getPlaylist();
        }
        if (curPlaylist != null) {
            curPlaylist.shuffleMode = newMode;
            if (newMode == ShuffleMode.SHUFFLE) {
                boolean alreadyShuffled = (playlist != null && curPlaylist.isIdentical(playlist));
                if (!alreadyShuffled) {
                    curPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // The new mode is saved under "PLAYLIST_MODE", which getShuffleMode reads first, so it
        // outlives the activity.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (newModeDescription != null && newModeDescription.length() > 0) {
            showToast(newModeDescription);
        }
    }

    private void setRepeatMode(final RepeatMode newMode, final String newModeDescription) {
        // The service gets the mode through its setter while the activity's playlist field is set
        // directly; the mode is then saved under "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (newModeDescription != null && newModeDescription.length() > 0) {
            showToast(newModeDescription);
        }
    }

    private void setTrackTitle(final String newTrackTitle) {
        // statusText always follows the requested text, even when the view cannot be found.
        statusText = newTrackTitle;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTrackTitle);
        }
    }

    private void setCurrentTimeText(final String timeText) {
        // View lookups are cached in fields; onStop and playTrackAt clear some of them so they are
        // looked up again.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(final String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void updateShuffleIndicator(final ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int itemColor;
            // SHUFFLE keeps the current drawable and takes the primary tint; every other mode
            // resets the icon and takes the secondary tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    itemColor = secondaryIconColor;
                    break;
                case SHUFFLE:
                    itemColor = primaryIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    itemColor = secondaryIconColor;
                    break;
            }
            shuffleButton.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(final RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // The plain repeat icon is set first so a previous repeat-one icon does not linger.
            // ONE_TRACK swaps to the repeat-one icon, and both repeating modes use the primary
            // tint.
            Drawable icon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
            repeatView.setImageDrawable(icon);
            int itemColor = secondaryIconColor;
            switch (mode) {
                case OFF:
                    itemColor = secondaryIconColor;
                    break;
                case ONE_TRACK:
                    icon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatView.setImageDrawable(icon);
                    itemColor = primaryIconColor;
                    break;
                case ALL_TRACKS:
                    itemColor = primaryIconColor;
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    break;
            }
            repeatView.setColorFilter(itemColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist counts as the same playlist as this
        // activity's.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Exactly one of play and pause is visible; pause shows only when playing and the service
        // is on this playlist.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // On this playlist the bar's max is the duration, the title is filled if none or only
            // the placeholder is shown, and the time labels are set. The once-a-second updater
            // starts only while playing.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasMedia()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service on this playlist the controls reset: bar disabled at 0, play
                // shown, "0:00" times, the no_track title, no blinking, and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String trackTitle = getString(R.string.no_track);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(trackTitle);
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void stopTitleBlink() {
        // Besides stopping the timer, the label is forced visible so a blink does not leave it
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap the playlist in, then restore the
        // saved scroll position.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609716));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // With the service bound, a requested track plays only if the service is stopped, or
        // paused on a different playlist. Example: autoPlayTrack 3 while the service is paused on
        // this playlist does not play, but autoPlayTrack is still reset to -1. refreshPending
        // plays track 0 under the same rule.
        if (playlist != null && audioService != null) {
            boolean playOnLoad = false;
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                playOnLoad = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                if (playOnLoad) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                playOnLoad = audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist);
                if (playOnLoad) {
                    playTrackAt(0);
                }
            } else {
                // With nothing to start, the method returns before clearing refreshPending.
                return;
            }
            refreshPending = false;
        }
    }

    private void savePlaylist() {
        // Save the playlist
        Intent playlistService = new Intent("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.action.SAVE", null, this, Audio609716_PlaylistManager.class);
        // The playlist goes to the manager through its static setCurrentPlaylist holder; the
        // intent only carries the action and the file name.
        playlistService.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609716_playlist.json");
        Audio609716_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistService);
    }

    private void loadPlaylist(final long max_age) {
        // Load any saved playlist
        Intent playlistService = new Intent("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.action.LOAD", null, this, Audio609716_PlaylistManager.class);
        playlistService.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609716_playlist.json");
        // The manager receives the maximum age in milliseconds it may accept for the saved file;
        // onCreate passes 0 or the manager's default.
        playlistService.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age);
        startService(playlistService);
    }

    private void expandPlaylist() {
        // Expand the playlist
        Intent playlistService = new Intent("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio609716_PlaylistManager.class);
        // The template carries the same id as the playlist onCreate builds, plus the current modes
        // and the owner class name.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio609716/playlist_0";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist templatePlaylist = builder.build();
        // The template carries id, modes and owner. The manager fills it from the resource array
        // ids passed below and saves it after expanding.
        Audio609716_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        playlistService.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILES_RES_ID", R.array.Audio609716_track_files);
        playlistService.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio609716_track_titles);
        playlistService.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio609716_track_descriptions);
        playlistService.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio609716_track_types);
        playlistService.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609716_playlist.json");
        playlistService.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistService);

        // Progress is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshButton();
    }

    // Brings the service's playlist in line with a freshly loaded or expanded playlist
    private void syncServicePlaylist(final Playlist readPlaylist) {
        // Callers assign readPlaylist to playlist first, so playlist and readPlaylist are the same
        // object here. When the service's playlist differs from it but is the same playlist, the
        // service's current item is located in the new list, by item and then by uri, and made
        // current. A service on a different playlist is left untouched.
        if (audioService != null && readPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                if (!svcPlaylist.sameAs(playlist)) {
                    if (!svcPlaylist.isSamePlaylist(readPlaylist)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem svcAudioItem = audioService.getCurrentItem();
                        if (svcAudioItem != null) {
                            trackIndex = readPlaylist.indexOf(svcAudioItem);
                            if (trackIndex == -1) {
                                trackIndex = readPlaylist.indexOfUri(svcAudioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (readPlaylist.isValidIndex(trackIndex)) {
                        readPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state before the service adopts it.
                readPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(readPlaylist);
            audioService.retryCount = 0;
        }
    }

    private void requestStoragePermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog is shown first when the platform asks for
        // one. The request code 1 to 3 comes back in onRequestPermissionsResult. With permission
        // granted the ringtone is set at once and the pending state cleared.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We haven't been granted the WRITE_EXTERNAL_STORAGE permission so ask for it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio609716.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
            } else {
                // No need for an explanation so just request the permission
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // We already have the WRITE_EXTERNAL_STORAGE permission so run the task
            switch (requestCode) {
                case 1:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setAsRingtoneType(final int trackIndex, final int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and for TYPE_RINGTONE a phone service. Each failure shows its own toast. The work is
        // done by SetRingtoneService, which receives the item, the playlist folder and the type.
        if (isExternalStorageMounted()) {
            AudioItem theItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    theItem = playlist.getItem(trackIndex);
                }
                if (theItem != null) {
                    if (theItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        boolean wifiOnly = !hasPhoneService();
                        // The ringtone type is refused when hasPhoneService() returns false.
                        // Notification and alarm sounds are still allowed.
                        if (wifiOnly && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.AUDIO_ITEM", theItem);
                            ringtoneIntent.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        int resId = 0;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
        // false.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsThenSet(final int requestCode,  final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The system write-settings screen opens for this package with
                                // request code 50, which onActivityResult matches.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dralerio.lagureggaebarat"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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

    private boolean canWriteSettings() {
        boolean result = true;
        // The write-settings check exists from API 23 (M); earlier versions always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The ringtone type is chosen by request code, but the track comes from pendingTrackIndex.
        // The pending state is cleared after any result, whether granted or not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Back from the settings screen: if writing is now allowed and a pending action remains,
        // the flow goes on to the storage permission step; otherwise the pending action is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getNowPlayingText(final AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Remote
        // items also get a space and their uri; an empty title falls back to the uri. The result
        // is always wrapped in the listening_to string.
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null) {
                nowPlayingText = "";
            }
            if (nowPlayingText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                nowPlayingText = item.uri;
                if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                    nowPlayingText = "";
                }
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    private boolean isNewFailedUrl(final String url) {
        // Compares the stream URI with lastFailedUrl. A null URI never counts as new.
        return (url != null && !url.equals(lastFailedUrl));
    }

    private boolean cachedFileExists(final String fileName) {
        // True only when the cache service is bound, the name is non-empty and the file exists in
        // the cache directory.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        // One click listener serves both buttons and tells them apart by the which argument;
        // cancelling the dialog calls the separate cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            // The toast is created once with empty text and then reused with new text.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int iconColor) {
        // -1 means the primary color is taken from the toolbar theme's icon color. If the theme
        // attribute is missing, the previous primary color stays. The secondary color is derived
        // from the primary.
        if (iconColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                iconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
                primaryIconColor = iconColor;
            }
        } else {
            primaryIconColor = iconColor;
        }
        secondaryIconColor = primaryIconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryIconColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemedContext(this, themeId), primaryIconColor);
        }
        // Transport buttons, title and time labels use the primary color; the shuffle and repeat
        // indicators use the secondary color.
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryIconColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = (TextView)findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryIconColor);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dralerio.lagureggaebarat.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results on the main thread, since local broadcasts are
     * delivered there.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            if ("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or is on this one.
                boolean playing_this_playlist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode curRepeatMode = getRepeatMode();
                ShuffleMode curShuffleMode = getShuffleMode();

                Playlist readPlaylist = Audio609716_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    // The loaded playlist replaces the activity's, takes the saved modes, syncs
                    // the service, refreshes the list and indicators, and is saved again through
                    // the manager.
                    playlist = readPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Set the audio service's playlist to the current playlist if audio service is on the same playlist
                    if (playing_this_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // A paused service on this playlist starts the time label blinking.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion instead.
                expandPlaylist();
            } else if ("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except there is no save here, because expandPlaylist
                // asked the manager to save after expanding. The refresh progress is hidden in
                // every case.
                boolean playing_this_playlist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode curRepeatMode = getRepeatMode();
                ShuffleMode curShuffleMode = getShuffleMode();
                Playlist readPlaylist = Audio609716_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = curRepeatMode;
                    playlist.shuffleMode = curShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing_this_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshButton();
            } else if (!"com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string goes through PlaylistStatus.valueOf, which throws for an
                // unknown name; only ERROR_EXPANDING changes the UI, by hiding the refresh
                // progress.
                String errorStatus = intent.getStringExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            String action = intent.getAction();

            // Broadcasts are ignored while the service plays a different playlist, so its state
            // cannot change these controls.
            if (!isPlayingThisPlaylist()) {
                // We aren't playing this playlist on the service so ignore broadcasts we may receive
                return;
            }
            if ("com.dralerio.lagureggaebarat.broadcast.STATE_CHANGED".equals(action)) {
                String readStateValue = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.STATE");
                intent.getIntExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
                // The state string goes through valueOf, which throws when the extra is missing or
                // unknown.
                AudioService.State readState = AudioService.State.valueOf(readStateValue);
                switch (readState) {
                    // Preparing shows the new title, the pause button and a zeroed position;
                    // Playing rebuilds the seek bar and starts the updater; Paused starts the
                    // blink; Stopped zeroes the position and clears a real title.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so the playing-row display follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.lagureggaebarat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seek position is in the same units as the bar's max and is formatted by
                    // TimeFormatter.
                    int seekPos = intent.getIntExtra("com.dralerio.lagureggaebarat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.dralerio.lagureggaebarat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A non-empty text is replaced by an
                // empty title while the service is stopped and a real title is still on screen.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Clear the title while the service is stopped and a track title is still shown
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dralerio.lagureggaebarat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dralerio.lagureggaebarat.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.ERROR_MESSAGE");
                // The error message, when present, takes the place of the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Updates the cache state of every playlist item in the background
    final class CacheStatusTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads this activity's playlist and
         * services from the background thread.
         */
        Audio609716 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // For each item with a cache entry: a cached file that is missing becomes uncached; a
            // DOWNLOADED entry becomes cached or is reset to NONE depending on the file; QUEUED
            // entries start downloading when allowed and the item is downloadable and not live.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead
                    // of its current item.
                    AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; in any other state its status is left as it
                            // is.
                            if (playingThisPlaylist && isPlayingItem) {
                                CacheItem.Status newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; an entry whose file is
                    // still present is skipped without counting a change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The result is a Boolean telling onPostExecute whether any status changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service; audioService is read from it, and
            // serviceBound is set before the UI refresh that depends on it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // If the service already holds this same non-empty playlist, the activity adopts the
            // service's copy so both share one object. If the service has no playlist or an empty
            // one, it gets the activity's. A service on a different non-empty playlist is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // The service already holds this playlist, so use its copy
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // the service doesn't have the playlist OR the service has an empty playlist, so we need to set it
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested by the launching intent is played and consumed. Otherwise a
                // pending refresh plays track 0; both clear refreshPending.
                if (autoPlayTrack >= 0) {
                    // User selected a new track
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    // We have a new playlist to start playing
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn because the modes may have been read from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Same binder pattern as the audio service. The cache service is pointed at the shared
            // cache file, this screen's cache file is merged in, and then the status task runs.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio609716_cache.dat");

            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio609716.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ActivityHelper with this activity and the "material" tag.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which holds the music_controls stub, recycler, seek bar and
        // ad layout looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Returns the same title string that onCreate sets on the toolbar.
        return this.getString(R.string.Audio609716_activity_title);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            // Cause the audio service to be bound - just to keep receiving updates
            bindRequested = true;
            // The START action only creates or binds the service; it does not choose a track.
            Intent audioServiceIntent = new Intent("com.dralerio.lagureggaebarat.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound on each start that finds it unbound; its connection
            // callback starts the CacheStatusTask.
            Intent cacheServiceIntent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.START", null, this, AudioCacheService.class);
            bindService(cacheServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter audioServiceFilter = null;
        // Receivers are created and registered only when their field is null, so a start without
        // an earlier stop does not register twice; onStop sets the fields back to null.
        if (audioServiceReceiver == null) {
            audioServiceFilter = new IntentFilter("com.dralerio.lagureggaebarat.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.dralerio.lagureggaebarat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.dralerio.lagureggaebarat.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.dralerio.lagureggaebarat.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.dralerio.lagureggaebarat.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        IntentFilter ringtoneServiceFilter = null;
        if (ringtoneReceiver == null) {
            ringtoneServiceFilter = new IntentFilter("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.dralerio.lagureggaebarat.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }

        IntentFilter playlistManagerFilter = null;
        if (playlistReceiver == null) {
            playlistManagerFilter = new IntentFilter("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dralerio.lagureggaebarat.Audio609716.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }
        // Brings the controls in line with whatever the service is doing when the screen comes
        // back.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving.
        if (playlistExpandable && !Audio609716_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding, since it reads the cache service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also triggers unbinding, covering a bind whose connection has not arrived
        // yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are cleared so the next start looks them up again; the refresh progress is
        // collapsed.
        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's saved status picks the step: EXPANDED expands
        // again, SAVED loads the saved file with the default max age.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio609716_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio609716_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys here mirror those read in onCreate. The scroll of the info dialog is taken from the
        // live view only while it is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressOn);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int iconColor) {
        // A swatch of -1 leaves the controls background unchanged; the icon color goes to
        // applyThemeColors either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and audioService cleared so late callbacks find no work.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The list scroll position and player state are written on every pause, so refreshList can
        // restore the scroll later.
        super.onPause();

        // Save the playlist index and scroll position
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
