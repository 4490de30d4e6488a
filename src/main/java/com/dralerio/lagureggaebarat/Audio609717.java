/*
 * Shows a list of audio tracks with a bar of playback controls, and drives a playback service and
 * a download cache service by binding to them and by sending them start-service intents. When the
 * playlist manager is not already busy, onCreate either builds a fixed playlist from resource
 * arrays or asks the manager to load a saved playlist, and the manager falls back to expanding a
 * new one; the manager answers by local broadcast, and the activity then adopts the list and hands
 * it to the playback service when that service is idle or already playing it. Playback state
 * reaches the screen through local broadcasts, a one-second progress runnable and a blink timer
 * that marks pause. A long-press menu offers track info, sharing, and setting a track as ringtone,
 * notification or alarm sound after a chain of write-settings and storage permission checks.
 * Service bindings and receivers are set up in onStart and released in onStop, so most paths that
 * use a service test it for null first.
 */
package com.dralerio.lagureggaebarat;

import android.Manifest;
import android.app.AlarmManager;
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the click listener for the control buttons and the item-click and
 * context-menu listener handed to PlaylistAdapter in refreshList, so taps on controls arrive in
 * onClick, row taps in onItemClick and long presses in onCreateItemContextMenu.
 */
public class Audio609717 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    //**********************************************************************
    // Private constants
    //**********************************************************************

    //String used as basis for custom activity action names
    private static final String EVENT_BASE = "Audio";

    //Handy utility method for getting action or event string without the extra task of creating the string prefix
    private static String getEventName() {
        // Lowercases the base and appends the suffix, giving "audio_event".
        return EVENT_BASE.toLowerCase() + "_event";
    }

    /**
     * Names the shared preferences file that holds the repeat and shuffle modes under the keys
     * REPEAT_MODE and PLAYLIST_MODE; the list position and player state go to the activity's own
     * getPreferences store instead.
     */
    private static final String PREFS_NAME = "com.dralerio.lagureggaebarat.AudioActivity";

    /**
     * Keys in the getPreferences store; saveListPosition writes all three and restoreListPosition
     * reads the list position back.
     */
    private static final String STATE_PLAYER_STATE = "playerState";
    private static final String STATE_CURRENT_TRACK = "currentTrack";
    private static final String STATE_LIST_POSITION = "listIndex";

    /**
     * Request codes for the storage permission request; the same value is kept in
     * pendingPermissionRequest, so onRequestPermissionsResult and onActivityResult can map an
     * answer back to the ringtone type it was asked for.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;

    /**
     * Group ids for the long-press menu; the item id of each entry is the track position, which
     * onContextItemSelected reads back with getItemId.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * More group ids that onContextItemSelected acts on for cache and transport actions; they
     * share one id space with the CONTEXT_MENU values, so a new id must not reuse 1 to 4 or 6.
     */
    private static final int CACHE_ACTION_QUEUE = 11;
    private static final int CACHE_ACTION_QUEUE_SILENT = 12;
    private static final int CACHE_ACTION_CANCEL_QUEUED = 13;
    private static final int CACHE_ACTION_PLAY_TRACK = 14;
    private static final int CACHE_ACTION_START_TRACK = 15;
    private static final int CACHE_ACTION_PAUSE_TRACK = 16;
    private static final int CACHE_ACTION_STOP_TRACK = 17;
    private static final int CACHE_ACTION_REWIND = 18;
    private static final int CACHE_ACTION_DELETE = 19;
    /**
     * Group id of the track info entry, which onCreateItemContextMenu adds only when the row's
     * item is present.
     */
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog and
     * onPrepareDialog fills it or starts its work.
     */
    static final int DIALOG_TYPE_TRACK_INFO = 2;
    static final int DIALOG_TYPE_GETTING_TRACK_INFO = 3;

    private static boolean sFirstLaunch = true;

    /**
     * One static helper serves isParentReachable for every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

    //**********************************************************************
    // Private variables
    //**********************************************************************

    // Saved lists for music playback
    private Playlist playlist;

    /**
     * The list view and its layout manager are created in onCreate; saveListPosition and
     * restoreListPosition read and scroll the layout manager.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when progress should be shown but the refresh menu item does not exist yet;
     * onCreateOptionsMenu starts the progress once the item exists, and the flag is carried across
     * recreation in the saved state.
     */
    private boolean progressRunning;
    /**
     * One-shot request to start track 0; refreshList and the service connection clear it after
     * acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
     * the playlist has to be loaded or expanded.
     */
    private boolean needRefreshAction;
    /**
     * True when the track arrays have to be expanded by the playlist manager; it gates saving in
     * onStop, reloading in onRestart and the refresh action.
     */
    private boolean playlistExpandable;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheCallbacks cacheItemHolder;

    private AudioService audioService;

    /**
     * Created anew on each cache-service connection and cancelled in onStop so a stopped activity
     * does not keep syncing.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * the null test in onStart keeps them from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Item whose info is being fetched; it is saved in onSaveInstanceState so that after
     * recreation the progress dialog can start the fetch again from onPrepareDialog.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewFailedUrl; a live stream's info page is fetched only when its uri differs
     * from this value.
     */
    volatile String lastFailedUrl;
    /**
     * True while the info dialog is open; its OK button and its cancel listener clear it, and it
     * is saved so the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Texts shown by onPrepareDialog in the info dialog; fillTrackInfo writes them, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog, read from the live view on save and applied again after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Null until the menu is built, or when the refresh item was removed; startProgressUpdates and
     * stopProgressUpdates expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Found again on each refreshPlaybackUi and set to null in onStop.
     */
    private SeekBar seekBar;

    /**
     * Last text given to the title view; compared with the no_track string to decide whether a
     * later update may overwrite it.
     */
    private String statusText;

    /**
     * Looked up lazily; updatePlayPauseButtons shows one of the two and hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView trackTitleView;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private int toolbarColor;
    /**
     * -1 until onCreate resolves it; the share actions use it to name the app when there is no
     * track text.
     */
    int appLabelId = -1;

    /**
     * Read from the preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a quick series of mode changes replaces the shown text instead of
     * queuing toasts.
     */
    private Toast toast = null;

    /**
     * Starting tint values, used until applyToolbarColors runs at the end of onCreate.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the starting intent's AutoPlayTrack extra, or -1 for none; refreshList or
     * onServiceConnected uses it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Both hold -1 when no permission flow is running; each way out of the flow, whether grant,
     * denial, cancel or completion, resets them together.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;

    // Flag indicating whether we have called bind on the service.
    private boolean serviceBound = false;
    /**
     * True from bindService until onStop, so onStart does not bind again while onServiceConnected
     * is still pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Flags that decide which long-press entries appear; onContextItemSelected tests them again
     * before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blink tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so runnables posted from background
     * callbacks run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Blinks text views to indicate paused audio playback
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the time text and flips the flag; as the flag starts false, the
        // first tick hides the time and the second shows it again.
        @Override
        public void run() {
            // Nothing happens before the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once the playback service is bound: it refreshes the controls, starts blinking if our
     * list is paused, then makes the service and the activity share one playlist and carries out
     * any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder; the service object is read through its serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first, so the seek bar and title show the service's state
            // before the playlist is reconciled.
            refreshPlaybackUi();

            // If playback is currently paused and this activity belongs to our
            // list, start blinking.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.start();
                }
            }

            // Nothing is reconciled until the activity has a playlist; in that case
            // PlaylistManagerReceiver hands the list to the service when it arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service list means the service is free, so our list is given
                // to it, with retries reset and auto-play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service playlist isn't set up; assign it ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Service playlist is the same as our playlist
                    playlist = servicePlaylist;
                    // The activity adopts the service's own instance of the same list, so both
                    // share its current index and player state.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is switched to that instance too, so the rows draw from the
                    // object the service updates.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // autoPlayTrack wins over autoPlayPending; both are cleared once used, so a later
                // reconnection does not replay the track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn because the modes may have been read from the service just
            // now.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs once the cache service is bound: it chooses the cache file, merges this
            // screen's own cache file into it, then starts a sync of cache state against the
            // playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Set and initialize standard cache file to use
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Bring in this activity's own cache file
            audioCacheService.mergeCache("Audio609717_cache.dat");

            // The sync is started after the merge so that it checks the merged data; onStop
            // cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio609717.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The holder is tied to the bound service and is dropped with it.
            cacheItemHolder = null;
        }
    };

    /**
     * Updates the seek bar and time text and schedules itself again 1000 ms later while the
     * service is playing; a pause or stop ends the chain, and refreshPlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            // -1 means the service has no position; the time then shows 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));

            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // post another runnable to update progress again in 1 second
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Builds the share text as the title, then album, artist and year in parentheses where
     * present, then the uri for remote items. Example: title "Song", no album, artist "Band", year
     * "2001", local file gives "Song (Band, 2001)". An item with an empty title gives just its
     * uri. The result is wrapped in the listening_to string.
     */
    private String formatListeningText(AudioItem item) {
        // Add track title, plus optional info, to make the share text
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                listeningText = title;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis is added only when at least one of the three extra fields has
                // text.
                if (haveAlbum || haveArtist || haveYear) {
                    listeningText += " (";

                    if (haveAlbum) {
                        listeningText += album;
                        if (haveArtist) {
                            listeningText += ", ";
                            listeningText += artist;
                        }
                        if (haveYear) {
                            listeningText += ", ";
                            listeningText += year;
                        }
                    } else if (haveArtist) {
                        listeningText += artist;
                        if (haveYear) {
                            listeningText += ", ";
                            listeningText += year;
                        }
                    } else if (haveYear) {
                        listeningText += year;
                    }
                    listeningText += ")";
                }

                // A remote item's uri is appended after a space so the recipient gets the address
                // as well.
                if (item.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }
                    listeningText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    //**********************************************************************
    // Private methods
    //**********************************************************************

    private SharedPreferences getAudioPreferences() {
        // Private mode keeps the modes file readable only by this app.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins; as getSavedRepeatMode falls back to OFF whenever the preferences
     * exist, the playlist and service branches below run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order of sources as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException for text that is not a constant name;
            // setRepeatMode stores name(), so the two must stay in step.
            String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // Uses the key PLAYLIST_MODE, which setShuffleMode writes.
            String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }

        return mode;
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with the secondary indicatorColor; SHUFFLE
     * keeps the icon and tints it with controlColor, so an active mode stands out against an
     * inactive one.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = controlColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor; ONE_TRACK switches to the repeat-one
     * icon; ONE_TRACK and ALL_TRACKS both end tinted with controlColor by the call after the
     * switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, then to the local playlist, then to the indicator, and
     * saves it; a toast is shown only for a non-empty message, so the menu paths pass null to stay
     * silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // Tell service
        if (audioService != null) {
            // The service may hold another instance of the list, so the local playlist is set
            // separately below.
            audioService.setRepeatMode(newMode);
        }

        // Still need to set it in playlist
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        // Save setting
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes the preference synchronously, so getSavedRepeatMode sees the new
                // mode as soon as this returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist is shuffled before the service playlist is touched. This lets
     * isIdentical compare the service's order against the fresh local order.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        // Set it in Playlist first
        if (playlist != null) {
            // A switch to SHUFFLE draws a fresh order for the local list; a switch to SEQUENTIAL
            // only changes the mode.
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // Make new shuffle
                playlist.shuffle();
            }
        }

        // Now the service playlist
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {

            // The service's list takes the mode even when it belongs to another screen.
            servicePlaylist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the playlists share the same order, keep it. If they don't, make new shuffle
                boolean useTheirs = playlist != null && servicePlaylist.isIdentical(playlist);
                if (!useTheirs) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(newMode);

        // Save setting
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Makes the toast once with empty text, then sets the message on each call; null or empty
     * messages are dropped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when the service and the local playlist both exist and the service is on this same
     * list; much of the UI uses it to leave alone a list that another screen started.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the check passes; from API 23 on, the app needs the special permission to
     * change system settings, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service is treated as a phone; PHONE_TYPE_NONE marks a device without
     * calls, where the ringtone entry is hidden and setting a ringtone is refused.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // External storage counts as usable only in the MEDIA_MOUNTED state, not read-only.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null uri gives false, so no info page is fetched for it; otherwise true unless the uri
     * equals lastFailedUrl.
     */
    private boolean isNewFailedUrl(String uri) {
        return uri != null && !uri.equals(lastFailedUrl);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file in the cache
     * directory; CacheSyncTask calls it from a background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back and outside taps, which reach neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();

        dialog.show();
    }

    /**
     * The request code and track position are stored in fields because the permission result
     * arrives in a separate callback. pendingTrackPosition holds the track
     * position, not a ringtone type.
     */
    private void requestRingtonePermission(int requestCode, final int trackPosition) {
        // Stored before any dialog, because the answer arrives later in onRequestPermissionsResult
        // or a button callback.
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = trackPosition;

        // Writing the sound file needs storage permission; the check result picks between asking
        // and acting at once.
        int hasPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {

            // True when the user refused before without blocking further requests, so an
            // explanation is shown before asking again.
            boolean shouldShowExplanation = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowExplanation) {

                // The user may have turned down this permission before. Show explanation why we need it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            // OnClick handler
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The request reuses the stored code, so
                                    // onRequestPermissionsResult maps the answer to the right
                                    // ringtone type.
                                    case Dialog.BUTTON_POSITIVE:
                                        // User chose to continue. Request permission. Result will be called in
                                        // onRequestPermissionsResult, below
                                        ActivityCompat.requestPermissions(Audio609717.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal ends the flow, so both pending values go back
                                        // to -1.
                                        pendingPermissionRequest = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        // OnCancel handler when cancel is caused by back button or outside click
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                            }
                        });

            } else {
                // Result will be called in onRequestPermissionsResult, below
                ActivityCompat.requestPermissions(Audio609717.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // We already have the write external storage permission
            switch (requestCode) {
                // With permission already held, the matching ringtone type is set at once without
                // a dialog.
                case PERMISSION_RINGTONE:
                    setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION:
                    setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM:
                    setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset only on this granted path; on the request paths the values stay until
            // onRequestPermissionsResult reads them.
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Stores the request and explains in a dialog why the settings screen is needed; OK opens that
     * screen, and onActivityResult goes on to the storage step if the permission was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackPosition) {
        pendingPermissionRequest = requestCode;
        pendingTrackPosition = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Let the user grant the permission; result comes back in onActivityResult
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package uri makes the settings screen open on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.dralerio.lagureggaebarat"));
                                // Request code 50 is the value onActivityResult tests for.
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // A refusal or cancel drops the pending request, so
                                // onActivityResult will not go on.
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Checks storage, playlist, item, stream type and phone support in that order, each failure
     * showing a long toast and returning; a track that passes is sent to SetRingtoneService with
     * its folder and the ringtone type.
     */
    private void setRingtone(int trackPosition, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An index outside the list yields null and the error toast below.
        AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no file to copy, so it cannot become a sound.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the ringtone type needs a phone; notification and alarm sounds are still allowed on
        // devices without calls.
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // The service does the copy and the settings change; it reports back through the
        // SetRingtoneService broadcasts registered in onStart.
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display string and throws for any other value; the
     * callers here pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(resId);
    }

    /**
     * Attempts to load an existing saved playlist
     *
     * @param maxAge
     */
    private void loadPlaylist(long maxAge) {
        // maxAge is sent as MAX_AGE_MILLISECS; onCreate passes 0 when a track-info dialog is being
        // restored and 24 hours otherwise, that is 24 × 3,600,000 = 86,400,000 ms. The manager
        // answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.action.LOAD",
                null, this, Audio609717_PlaylistManager.class);

        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609717_playlist.json");
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static setter rather than in the intent, so it is
     * set before startService and the service finds it when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.action.SAVE",
                null, this, Audio609717_PlaylistManager.class);

        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609717_playlist.json");
        Audio609717_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places a playlist skeleton with id, modes and owner in the manager, then asks the manager to
     * fill it from the four resource arrays and save it after expansion; the answer is
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609717_PlaylistManager.class);

        // The modes come from getShuffleMode and getRepeatMode, so the expanded list starts with
        // the saved settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio609717/playlist_1";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio609717_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609717_track_files);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609717_track_titles);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609717_track_descriptions);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609717_track_types);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609717_playlist.json");
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // stopProgressUpdates.
        startProgressUpdates();
    }

    /**
     * When the refresh item exists its action view is expanded now and the flag is cleared;
     * otherwise the flag is set and onCreateOptionsMenu starts the progress once it has found the
     * item.
     */
    private void startProgressUpdates() {
        boolean startWhenReady = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }

        progressRunning = startWhenReady;
    }

    private void stopProgressUpdates() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag keeps a later onCreateOptionsMenu from starting the progress again.
        progressRunning = false;
    }

    /**
     * Matches the service's playlist and current track with a newly loaded playlist,
     * then hands the new playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives a freshly loaded or expanded list to the service while keeping its place: if the
        // service is on another list it is left alone, otherwise the service's current track is
        // located in the new list and made current there.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            // When the service's list passes sameAs against the current playlist field, the index
            // matching is skipped and only the player state is copied.
            if (!servicePlaylist.sameAs(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    // Service is playing another list; leave it alone
                    return;
                }

                // The service list's own index is tried first, and kept only if the item at that
                // index is still the one the service is playing.
                int trackIndex = servicePlaylist.getCurrentIndex();

                if (trackIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    // Didn't find it in same place. Try to match the service's current item
                    // with an item in the new playlist
                    AudioItem listItem = audioService.getCurrentItem();
                    if (listItem != null) {
                        // Otherwise the playing item is looked up in the new list, first as an
                        // item and then by uri. Example: a track at index 3 in the old order that
                        // moved to index 5 is found by indexOf and 5 becomes current.
                        trackIndex = newPlaylist.indexOf(listItem);

                        if (trackIndex == -1) {
                            // Didn't match the item itself - try matching its uri
                            trackIndex = newPlaylist.indexOfUri(listItem.uri);
                        }
                    } else {
                        trackIndex = -1;
                    }
                }

                // An index of -1 or one out of range leaves the new list's current index as it
                // was.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }

            // The player state is copied whenever the service had a list, so the rows show playing
            // or paused correctly.
            newPlaylist.playerState = audioService.getState();
        }

        // Unless the early return above was taken, the service now holds the new list with its
        // retry count reset.
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Creates the adapter the first time, with this activity as all three listeners, or gives the
     * existing adapter the playlist; then restores the scroll position and carries out any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio609717);
            recyclerView.setAdapter(adapter);

        } else if (adapter != null) {
            adapter.setPlaylist(playlist);
        }

        // Scroll to saved list position
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Play the track requested by the starting intent
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so auto-play runs when the service is stopped, or
                // paused on another list; while the service is playing, the request is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }

                // Both requests are cleared even when no track was started, so auto-play happens
                // at most once.
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Makes the index current, hands the list to the service and sends a play intent with the
     * index; nothing is sent when the adapter has no item at that index or the service is not
     * bound yet.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        // The item is checked through the adapter, which shows the same playlist.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackNumber) : null;

        if (item != null && audioService != null) {
            // The service gets the list before the play intent, so TRACK_INDEX refers to this
            // list.
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The action and class come from the service instance itself, so the intent reaches
            // the running service.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", trackNumber);
            startService(intent);

            // Look up the title view again on next update
            trackTitleView = null;

            if (!serviceBound) {
                // Re-binding will refresh playing controls
                bindRequested = true;
                // Binding with the play intent triggers onServiceConnected, which refreshes the
                // controls.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            } else {
                // Already bound; refresh controls now
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, and with a playlist
     * also the player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(STATE_LIST_POSITION, listIndex);

                    if (playlist != null) {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so refreshList, which runs when a later reload
                    // finishes, finds the position.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Defaults to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(STATE_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * -1 means no toolbar color is known: the icon color of the toolbar theme is used if the theme
     * exists, otherwise controlColor stays as it was. indicatorColor is then derived from
     * controlColor as the secondary shade, and all controls are tinted.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // indicatorColor starts equal to controlColor and keeps that value when there is no
        // toolbar theme.
        indicatorColor = controlColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(controlColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(controlColor);
        }
    }

    /**
     * The view is looked up on first use and kept; onStop does not clear it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later checks against no_track still
     * work.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service plays this screen's list; while another list plays,
        // Play stays visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Nothing happens before the time view is known; otherwise the timer stops and the time is
     * left visible rather than caught mid-blink.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again on each call and returns without it; with the service on our list
     * it loads duration, position, title and a seek listener, otherwise it resets every control to
     * its empty state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);

            // Without media the bar stays enabled but at 0, and the time texts are left as they
            // were.
            if (audioService.hasMedia()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only if it was never set or shows no_track, so a title set
                // by broadcast or restored from the bundle is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String positionText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                int duration = audioService.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    // Starts the one-second progress chain when playback is running.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is set again on each refresh; user drags seek only while our list
            // plays, but the time text follows the thumb in any case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public void onStopTrackingTouch(SeekBar bar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Reached when the service is missing or plays another list.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the dialog texts from the item and an optional stream result: with a result the title
     * gets the result's title two line breaks below it, and the status block lists online state,
     * listeners, peak, maximum and bitrate. Artist, album and year are set empty, so those
     * sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcastText;
        // The result is compared with != against DownloadResult.empty(), so only a result other
        // than that value fills the status block.
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and result title "Show" give "Radio", a blank line, then
            // "Show"; an empty result title leaves just "Radio".
            trackInfoTitle = result.getTitle().length() > 0
                    ? item.title + newline + newline + result.getTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch ends; the task fields are cleared at once, and the dialog swap is posted
     * to the main handler because the caller may not be on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it fresh and onPrepareDialog runs again.
                    removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    // A new info dialog starts at the top; a saved scroll applies only to a
                    // restored one.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TYPE_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    //**********************************************************************
    // UI event handlers
    //**********************************************************************

    /**
     * Handle player and notification broadcasts from playback service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates the controls from playback service broadcasts; every broadcast is ignored
            // while the service is on another screen's list.
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // This isn't our list. Ignore
                return;
            }

            if ("com.dralerio.lagureggaebarat.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.STATE");
                intent.getIntExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an AudioService.State name; a missing or unknown value
                // makes valueOf throw.
                switch (AudioService.State.valueOf(state)) {
                    case Paused:
                        // A pause shows Play and makes the time text blink.
                        updatePlayPauseButtons(false);

                        // Start blinking.
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi restarts the progress chain, which ended when playback
                        // stopped.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Preparing:
                        // While preparing, the new title is shown at once and the position is
                        // reset, since the old track's time no longer applies.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it may need finding again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // Audio player is stopped; also stop blinking
                        stopBlinking();

                        // A real track title is cleared, but no_track is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn so their playing marks follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.dralerio.lagureggaebarat.broadcast.POSITION_CHANGED".equals(action)) {
                // Playing position has changed. Adjust progress position
                if (seekBar != null) {
                    // The position comes in the broadcast; with no extra the bar goes to 0.
                    int position = intent.getIntExtra("com.dralerio.lagureggaebarat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.dralerio.lagureggaebarat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; when the service has stopped and a real title is
                // showing, the new text is replaced by a blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {

                            text = "";
                        }
                    }
                }

                setTrackTitle(text);

            } else if ("com.dralerio.lagureggaebarat.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.dralerio.lagureggaebarat.broadcast.ERROR".equals(action)) {
                // An error has occurred inside the audio service
                String message = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.ERROR_MESSAGE");

                if (message != null) {
                    // Errors replace the title text; a broadcast without a message changes
                    // nothing.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing so far
        }
    }

    /**
     * Registered in onStart for the two actions that SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.dralerio.lagureggaebarat.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles playlist manager answers: adopts loaded or expanded lists, starts expansion
            // when nothing could be loaded, and stops progress when expansion ends or fails.
            String action = intent.getAction();

            if ("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it is idle or playing our list
                boolean handToService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the playlist field is replaced, so any fallback still
                // uses the old list.
                Playlist.RepeatMode rpMode = getRepeatMode();
                Playlist.ShuffleMode shMode = getShuffleMode();

                // handToService above was computed against the previous playlist; the field is
                // replaced only here, so the service gets the new list only if it was idle or
                // already on this screen's list.
                Playlist newList = Audio609717_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rpMode;
                    playlist.shuffleMode = shMode;

                    // Syncing first moves the service's current track into the new list before the
                    // adapter is given it.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again at once.
                    savePlaylist();

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // With the list settled, the controls are refreshed and blinking restarts if
                    // this list is paused.
                    refreshPlaybackUi();

                    // If this list is paused, start blinking
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }

            } else if ("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No list to load. Create a new list
                expandPlaylist();

            } else if ("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save call, since expandPlaylist asked the
                // manager to save after expanding.
                boolean handToService = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode rpMode = getRepeatMode();
                Playlist.ShuffleMode shMode = getShuffleMode();

                Playlist newList = Audio609717_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rpMode;
                    playlist.shuffleMode = shMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress stops whether or not the manager produced a list.
                stopProgressUpdates();

            } else if ("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name for valueOf; only
                // ERROR_EXPANDING is acted on, by ending the progress.
                String extra = intent.getStringExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressUpdates();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    //**********************************************************************
    // Overridden methods
    //**********************************************************************

    @Override
    public final void onItemClick(int index) {
        // A negative index, as when no row is found, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu is built for a missing list or an index outside it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // The item title becomes the header; with no item the generic title is used and no
            // track info entry is added.
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a device with phone service.
        if (showRingtoneOption && hasPhoneService()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(CONTEXT_MENU_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609717_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        // The helper decides reachability from this activity and the style name.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // If the user granted write settings, the flow goes on to the storage permission step
            // with the stored type and position.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackPosition);
                }

            } else {
                // Without the permission the flow ends and the pending values are reset.
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }

        // The base class always gets the result too, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes taps on the control bar; transport actions go to the service as start-service
     * intents, while shuffle and repeat change the modes locally.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        Intent intent = null;
        int id = view.getId();

        if (id == R.id.play) {
            // Play gives our list to the service and sends its current index, or 0 without a
            // playlist; with no bound service the tap does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {

            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {

            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            // Previous goes to the service only while our list plays; otherwise only the local
            // current index moves and the rows are redrawn, without any playback.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.next) {

            // Next follows the same rule, moving the local index with a MANUAL advance when the
            // service is elsewhere.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                startService(intent);

            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (id == R.id.indicator_shuffle) {

            // Toggles between the two shuffle modes and shows a toast naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries made by onCreateItemContextMenu carry a track position as their item id; an item
        // id of -1 belongs to someone else and goes to the base class.
        int trackPosition = item.getItemId();
        if (trackPosition == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Stores the item and shows the progress dialog; onPrepareDialog of that dialog starts
            // the actual fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(trackPosition);

                    if (listItem != null) {
                        pendingTrackInfoItem = listItem;
                        showDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // The ringtone flow needs write settings first, checked here, and storage permission
            // second, checked in requestRingtonePermission.
            case CONTEXT_MENU_RINGTONE:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_RINGTONE, trackPosition);

                    } else {
                        // Ask the user for the write settings permission first
                        requestWriteSettingsPermission(PERMISSION_RINGTONE, trackPosition);
                    }
                }
                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_NOTIFICATION, trackPosition);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION, trackPosition);
                    }
                }
                break;

            case CONTEXT_MENU_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(PERMISSION_ALARM, trackPosition);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_ALARM, trackPosition);
                    }
                }
                break;

            // Shares the formatted track text as plain text; the app name is used if the text is
            // empty.
            case CONTEXT_MENU_SHARE:
                if (showShareOption) {
                    AudioItem listItem = null;
                    Intent intent = null;
                    String text;
                    if (playlist != null) {
                        listItem = playlist.getItem(trackPosition);

                        if (listItem != null) {
                            text = formatListeningText(listItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getName(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }

                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Downloads the item and arranges for playback once it is cached: a play intent with
            // track, playlist id, manager prefix, title and a nested intent that reloads the
            // playlist is wrapped in a PendingIntent for the cache service.
            case CACHE_ACTION_QUEUE:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(trackPosition);

                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        // Request codes come from IdGenerator so the two PendingIntents stay
                        // distinct; PendingIntent matching ignores extras, so equal codes on the
                        // same kind of intent would share one token.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = listItem.title;

                        // Intent that starts playback of the queued item once it has downloaded
                        Intent queueIntent = new Intent("com.dralerio.lagureggaebarat.audio.action.PLAY", null, this,
                                AudioService.class);
                        queueIntent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", trackPosition);
                        queueIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            queueIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        queueIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609717_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            queueIntent.putExtra("com.dralerio.lagureggaebarat.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio609717_PlaylistManager.createLoadIntent(this,
                                "Audio609717_playlist.json");
                        queueIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent queuePendingIntent = PendingIntent.getService(this, requestCode,
                                queueIntent, 0);

                        // Without a token nothing can start playback later, so the action ends
                        // with an error toast.
                        if (queuePendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise the download is
                        // started by intent with the autoplay token in its extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(listItem.uri, false, true, queuePendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", listItem.uri);
                            downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY_INTENT",
                                    queuePendingIntent);
                            startService(downloadIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Same download without an autoplay intent, so the file is cached but not played.
            case CACHE_ACTION_QUEUE_SILENT:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(trackPosition);

                    if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent queueIntent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", listItem.uri);
                            queueIntent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        } else {
                            audioCacheService.download(listItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the entry does nothing.
            case CACHE_ACTION_CANCEL_QUEUED:
                if (playlist != null && audioCacheService != null) {
                    AudioItem listItem = playlist.getItem(trackPosition);

                    if (listItem != null) {
                        audioCacheService.cancelDownload(listItem.uri);
                    }
                }
                break;

            // Deletes the cached copy, directly when bound or by intent otherwise.
            case CACHE_ACTION_DELETE:
                if (playlist != null) {
                    AudioItem listItem = playlist.getItem(trackPosition);

                    if (listItem != null) {
                        if (audioCacheService == null) {
                            Intent queueIntent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", listItem.uri);
                            startService(queueIntent);
                        } else {
                            audioCacheService.deleteCachedFile(listItem.uri);
                        }
                    }
                }
                break;

            // For the item playing from our list, playback seeks to 0 and the saved progress
            // resets; for any other item only the saved progress resets, and only with a bound
            // cache service.
            case CACHE_ACTION_REWIND:
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition)) {
                        // Item is the one playing; rewind it
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                        }
                        updateList = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackPosition), 0);
                        updateList = true;
                    }

                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Pause and stop act only on the current item of our list while the service plays it.
            case CACHE_ACTION_PAUSE_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pausingIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pausingIntent);
                }
                break;

            // Both play actions start the track through playTrack.
            case CACHE_ACTION_PLAY_TRACK:
            case CACHE_ACTION_START_TRACK:
                playTrack(trackPosition);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CACHE_ACTION_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackPosition)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stoppingIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stoppingIntent);
                }
                break;

            default:
                // Nothing that we recognize
                return super.onContextItemSelected(item);
        }

        // Only known actions return from method
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores dialog and progress state, reads
     * the auto-play index, then sets up the playlist: built at once when fixed, or loaded through
     * the manager when expandable and no load is already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609717_activity_title);

        // The control bar comes from a stub; if inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();

            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that item changes do not alter its own size, so
        // adapter updates skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean restoreTrackInfoDialog = false;

        // State saved by onSaveInstanceState is read back under the same keys; a pending
        // track-info item also counts as a dialog to restore.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoreTrackInfoDialog = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreTrackInfoDialog = true;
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
                setTrackTitle(statusText);
            }

            // The progress and refresh flags are carried over so a recreated screen shows the same
            // menu state.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we have a track index for auto-playing
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the intent asked for no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list.
        if (!Audio609717_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio609717_track_types,
                    R.array.Audio609717_track_files);

            if (playlistExpandable) {
                // Try to load a saved playlist first
                needRefreshAction = true;
                // 0 is passed as maxAge when a track-info dialog is being restored and 86,400,000
                // ms (24 hours) otherwise.
                loadPlaylist(restoreTrackInfoDialog ? 0 : 24 * AlarmManager.INTERVAL_HOUR);

            } else {
                // We have a fixed playlist; set it up immediately
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The fixed list uses the same id as the expanded one, so isSamePlaylist can match
                // it against the service's list.
                builder.id = "Audio609717/playlist_1";

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio609717_track_files,
                        R.array.Audio609717_track_titles,
                        R.array.Audio609717_track_descriptions,
                        R.array.Audio609717_track_types);
                trackBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                // refreshList shows the fixed list at once, since no broadcast will come for it.
                refreshList();
            }

        } else {
            // A fresh start during a running load works out the flags itself; after recreation the
            // bundle already supplied them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio609717_track_types,
                        R.array.Audio609717_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running shows progress again.
            if (Audio609717_PlaylistManager.isExpanding(this)) {
                startProgressUpdates();
            }
        }

        // Set the volume control stream type to media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is stored for comparison later.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Use theme colors until we get toolbar colors for these controls
        applyToolbarColors(-1);
    }

    /**
     * Builds each dialog once; the platform reuses it until removeDialog, and onPrepareDialog
     * fills it before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_TYPE_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    // OnClick handler
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            // OnCancel handler when cancel is caused by back button or outside click
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TYPE_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);

                // Cancelling stops a running fetch and removes the dialog so it is rebuilt next
                // time; with no task running, the dialog just closes and the pending item is kept.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // OnCancel handler
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_TYPE_GETTING_TRACK_INFO);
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

    /**
     * Inflates the list menu, keeps or removes the share action, and keeps the refresh item only
     * when the list has to be loaded or expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // We may not need a refresh icon, if we got our data from a saved playlist
        if (needRefreshAction) {
            // The found item is stored so startProgressUpdates can expand it, and a progress
            // request left pending is carried out now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                startProgressUpdates();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before the base class finishes.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu; result stays true for items handled here and is set false to let
     * the base class see the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.share) {
            String listeningText = "";
            String trackTitle;

            // With media in the service, the share text uses the service's now-playing text plus
            // the uri for remote items; otherwise it uses the local list's current item.
            if (audioService != null && audioService.hasMedia()) {
                trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                    listeningText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem listItem = audioService.getCurrentItem();
                if (listItem != null) {
                    if (listItem.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += listItem.uri;
                    }
                }

            } else if (playlist != null) {
                int currentPosition = playlist.getCurrentIndex();

                if (currentPosition != -1) {
                    AudioItem listItem = playlist.getCurrentItem();

                    listeningText = formatListeningText(listItem);
                }
            }

            // With no track text the app name is shared instead.
            if (listeningText.length() == 0) {
                listeningText = getString(R.string.listening_to,
                        AppInfo.getName(this, appLabelId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
            startActivity(intent);

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Let the base class see it too
            result = false;

        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            // Let the base class see it too
            result = false;

        } else if (id == R.id.repeat_mode_off) {
            // Repeat items act only with a playlist; otherwise they fall through to the base
            // class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                result = false;
            }

        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                result = false;
            }

        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                result = false;
            }

        } else if (id == R.id.refresh) {
            // User wants to refresh list
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

        } else {
            result = false;
        }

        if (result) {
            return true;
        }

        // Unknown menu item; let the base class look
        return super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing: for the info dialog it fills the sections from the stored texts;
     * for the progress dialog it starts the right fetch for the pending item, so a restored dialog
     * starts its fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TYPE_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title is at top
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty or null title shows the no-title string.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                // Each optional section has a heading, a divider line and a text, shown or hidden
                // together so no empty heading appears.
                View labelView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the text has a height
                        // to scroll within.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }

                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }

        } else if (id == DIALOG_TYPE_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams get their info from a page fetched by DownloadManager, and only
                // when the uri is not the last one that failed; otherwise the dialog is shown at
                // once with an empty result.
                if (item.type.isLiveStream()) {
                    // Only fetch network stream info if it differs from the last bad page
                    boolean newUrl = isNewFailedUrl(item.uri);

                    if (newUrl) {
                        pendingTrackInfoItem = item;

                        Audio609717_TrackDownloadListener callback = new Audio609717_TrackDownloadListener(this, item);
                        DownloadManager task = new DownloadManager(callback);

                        infoTask = task;
                        task.execute(item.uri);

                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }

                } else {
                    pendingTrackInfoItem = item;

                    // Files get their tag info through a task that reports to the ready callback.
                    TrackInfoCallback callback = new Audio609717_TrackInfoReadyCallback(this, item);

                    if (item.isAsset()) {
                        // Fetch track ID3 info from a bundled asset

                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // The playlist folder is prefixed to asset names. Example: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }

                            AssetFileDescriptor assetFd = getAssets().openFd(fileName);

                            task.execute(assetFd);

                        } catch (IOException e) {
                            // If the asset cannot be opened, the task fields are cleared and a
                            // fallback runnable is posted instead of a result.
                            e.printStackTrace();

                            infoTask = null;
                            pendingTrackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Audio609717_TrackInfoFallbackRunnable(this, item));
                            }
                        }

                    } else {
                        // Fetch track ID3 info from a remote site

                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;

                        // Non-asset items are read from their remote uri.
                        task.execute(item.uri);
                    }
                }

            } else {
                // No pending item

                if (mainHandler != null) {
                    // With no pending item an error runnable is posted on the main thread.
                    mainHandler.post(new Audio609717_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat items that match the current modes before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Check shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check repeat mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;

                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        // Any mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant sets the ringtone type that matches the code, for the track stored in
        // pendingTrackPosition; a refusal just ends the flow.
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Both pending values reset after every result, including codes passed to the base class.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable list is refreshed on restart according to the manager's last status:
        // EXPANDED expands again, SAVED loads with a 24-hour maximum age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Reload or re-expand the playlist depending on its last status
            PlaylistStatus status = Audio609717_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * AlarmManager.INTERVAL_HOUR);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set while the instance is kept across a configuration change and reset in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, flags and status text under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                // The scroll is taken from the live view while the info dialog is showing;
                // otherwise no scroll is stored and onCreate reads 0.
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback and cache services, registers the three local
     * receivers and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind is requested once; bindRequested keeps a second onStart from binding while the
        // first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent audioIntent = new Intent("com.dralerio.lagureggaebarat.audio.action.START", null, this,
                    AudioService.class);
            audioIntent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running, and onServiceConnected
            // follows.
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache bind repeats on each start until the connection sets cacheServiceBound.
        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for broadcasts from audio service
        if (audioServiceReceiver == null) {
            // The filter lists every action AudioServiceReceiver handles; a new broadcast needs an
            // entry here as well as a branch in the receiver.
            IntentFilter filter = new IntentFilter("com.dralerio.lagureggaebarat.broadcast.STATE_CHANGED");
            filter.addAction("com.dralerio.lagureggaebarat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralerio.lagureggaebarat.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralerio.lagureggaebarat.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralerio.lagureggaebarat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start listening for broadcasts from set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dralerio.lagureggaebarat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Start listening for broadcasts from playlist manager service
        if (playlistManagerReceiver == null) {
            // The actions here match the branches of PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dralerio.lagureggaebarat.Audio609717.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the current state even before the service connects.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache sync, unbinds both
     * services, unregisters the receivers, drops cached views and ends progress.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio609717_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Don't continue syncing with cache service if we are stopped
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only the request was made, since bindService registered the connection
        // either way.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Progress is ended so a later start does not resume it.
        stopProgressUpdates();
    }

    @Override
    protected void onToolbarSwatchReady(int foreground, int background) {
        // Use main toolbar's color for the controls background
        if (foreground != -1) {
            // -1 means no foreground color was found, and the control bar keeps its background.
            toolbarColor = foreground;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        // Use main toolbar's light or dark color for text and indicators
        applyToolbarColors(background);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The base class calls this to set the layout.
        setContentView(R.layout.audio_main);
    }

    //**********************************************************************
    // Inner classes
    //**********************************************************************

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by the cache connection before execute; the task reads the activity's playlist and
         * services from a background thread.
         */
        Audio609717 activity;

        /**
         * Walks the playlist and brings each cached entry in line with the files on storage and
         * the live playback state, returning whether anything changed so onPostExecute can redraw.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {

            boolean didChange = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // Storage and download permission are read once for the whole pass.
                boolean okToCache = NetworkState.isStorageAvailable();
                boolean okToDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Service is active: also reflect the playing and paused state of its current item

                    final boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays this list its current item is compared with each row;
                    // otherwise AudioItem.empty() is compared.
                    AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // The loop stops early on cancel, so onStop ends the pass between items.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem == null) {
                            continue;
                        }

                        String fromFile = listItem.uri;
                        boolean isPlaying = listItem.matches(currentItem);

                        if (activity.audioCacheService.hasItem(fromFile)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(fromFile);

                            // An entry marked cached whose file is gone or whose storage is
                            // unavailable loses the mark.
                            if (cachedItem.cached) {
                                boolean flagOk = okToCache && activity.isCachedFilePresent(cachedItem.fileName);

                                if (!flagOk) {
                                    activity.audioCacheService.setCached(fromFile, false);
                                    didChange = true;
                                }

                            } else if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                // A downloaded entry not yet marked is marked cached if its file
                                // exists, or reset to NONE if it does not.
                                boolean statusOk = okToCache && activity.isCachedFilePresent(cachedItem.fileName);

                                if (statusOk) {
                                    activity.audioCacheService.setCached(fromFile, true);
                                } else {
                                    // File doesn't exist - remove it
                                    activity.audioCacheService.setStatus(fromFile, CacheItem.Status.NONE);
                                }
                                didChange = true;
                            }

                            CacheItem.Status currentStatus = cachedItem.status;

                            // A queued download is resumed when downloads are allowed and the item
                            // can be downloaded.
                            if (okToDownload && currentStatus == CacheItem.Status.QUEUED) {
                                if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(listItem.uri);
                                }

                            } else if (currentStatus == CacheItem.Status.PLAYING
                                    || currentStatus == CacheItem.Status.STREAMING) {
                                // A PLAYING or STREAMING status left on an item that is no longer
                                // playing from this list becomes STOPPED.
                                if (!inPlaylist || !isPlaying) {
                                    activity.audioCacheService.setStatus(fromFile, CacheItem.Status.STOPPED);
                                    didChange = true;
                                }
                            }
                        }

                        // The current item's status is set from the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused.
                        if (inPlaylist && isPlaying) {
                            // Set correct status for currently playing item
                            if (activity.audioService.isPlaying()) {
                                CacheItem.Status status = activity.audioService.isStreaming() ?
                                        CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                activity.audioCacheService.setStatus(fromFile, status);
                                didChange = true;

                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromFile, CacheItem.Status.PAUSED);
                                didChange = true;
                            }
                        }
                    }

                } else {
                    // Service isn't active; only check the cached files

                    int count = activity.playlist.size();

                    // Without the service only the file checks run, so playing statuses stay as
                    // they were.
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem listItem = activity.playlist.getItem(index);
                        if (listItem == null) {
                            continue;
                        }

                        String fromFile = listItem.uri;

                        if (activity.audioCacheService.hasItem(fromFile)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(fromFile);

                            if (cachedItem.cached) {
                                boolean flagOk = okToCache && activity.isCachedFilePresent(cachedItem.fileName);

                                if (!flagOk) {
                                    activity.audioCacheService.setCached(fromFile, false);
                                    didChange = true;
                                }

                            } else if (cachedItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean statusOk = okToCache && activity.isCachedFilePresent(cachedItem.fileName);

                                if (statusOk) {
                                    activity.audioCacheService.setCached(fromFile, true);
                                } else {
                                    // File doesn't exist - remove it
                                    activity.audioCacheService.setStatus(fromFile, CacheItem.Status.NONE);
                                }
                                didChange = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {

                // We have a working list, but it has no valid cache service
            }

            // True if at least one status or cached mark was written during the pass.
            return didChange;
        }

        /**
         * Rows are redrawn only when the pass changed data and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean didChange) {
            // If we did anything that changed data in the adapter source, update views

            if (!isCancelled() && didChange) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // Nothing so far
        }
    }
}
