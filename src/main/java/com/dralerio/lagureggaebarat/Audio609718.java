/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls. A
 * long press on a track offers ringtone, notification or alarm sound, sharing, track info and
 * cache actions. Playback runs in a bound AudioService and cached files in a bound
 * AudioCacheService. Audio609718_PlaylistManager loads, expands and saves the list and answers
 * through local broadcasts. onStart binds both services and registers three receivers, and onStop
 * undoes both. The playlist field is shared state: it is replaced on load or expansion and can
 * become the same object the service plays.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own listener for the control buttons, for row clicks and for row context
 * menus, so onClick, onItemClick and onCreateItemContextMenu below are all called by views or by
 * the adapter built in refreshList.
 */
public class Audio609718 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Request codes 1 to 3 are used both as pendingType and as the code given to
     * requestPermissions, so onRequestPermissionsResult can tell which sound type the grant was
     * for.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * These sound-type values go to getTypeLabel and to SetRingtoneService as RINGTONE_TYPE. They
     * are 1, 2 and 4, not 1 to 3, so a request code can't be passed where a type is expected:
     * setSoundWithPermission maps 3 (alarm request) to 4 (alarm type).
     */
    private static final int RINGTONE_SELECT_RINGTONE = 1;
    private static final int RINGTONE_SELECT_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_SELECT_ALARM_SOUND = 4;
    /**
     * Request code for the system write-settings screen, checked only in onActivityResult. The
     * value 50 keeps it apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean sInitialized = true;
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    /**
     * -1 means the label has not been looked up yet; onCreate fills it once from AppInfo, and it
     * is used for the fallback share text.
     */
    int appLabelId = -1;
    /**
     * A ringtone-type request and its track, kept while a permission dialog or the settings screen
     * is open so the request can resume afterwards; -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list shown in the RecyclerView. It is replaced by PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, and by the service's own instance in onServiceConnected when both describe the
     * same playlist.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int themeColor;
    private AudioService audioService;
    private AudioServiceReceiver serviceReceiver;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    private AudioCacheCallbacks cacheCallbacks;
    /**
     * Switches for the long-press menu entries. onCreateItemContextMenu adds an entry only when
     * its switch is set, and onContextItemSelected checks the same switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick, so the current-time label alternates between hidden and shown
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     * The track-info callbacks use it to get their results onto the UI.
     */
    private final Handler handler = new Handler();
    private TextView timeTotal;
    private boolean autoPlayPending;
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * by onServiceConnected or refreshList, whichever first runs with both a playlist and a
     * service, and is then reset to -1.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Runs when bindService from onStart or playTrackAt connects. It records the service, redraws
     * the controls, lines up the activity's and the service's playlists, and then starts any
     * pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is redrawn as soon as the service is known, because onStart's own
            // refreshPlaybackUi normally ran before the connection existed and showed the idle
            // state.
            refreshPlaybackUi();
            // A paused track in this playlist blinks its time label, so the blinking is started
            // here as well as in the Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            // If the service has no tracks it takes this playlist, without auto-play. If it
            // already holds the same playlist, the activity adopts the service's instance so both
            // share one current index and state. A different playlist in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // A specific track from the intent wins over the general auto-play flag. Both
                // flags are cleared here so refreshList does not start the same playback again.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are drawn from getShuffleMode and getRepeatMode, which read the saved
            // preferences first, so the saved modes win over whatever the service reports.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is dropped; audioService keeps its reference until onDestroy, so
            // null checks on it do not tell whether the service is still connected.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. Each connect sets up its cache files and then starts a
     * fresh CacheSyncTask that compares cache records with the playlist and the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // setCurrentFile is called before mergeCache, and the sync task starts only after both
            // calls return, so the task works on the service's state after both calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio609718_cache.dat");
            // A new task is made on every connection and given this activity, whose fields it
            // reads; onStop cancels it and drops the reference.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio609718.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheCallbacks = null;
        }
    };

    /**
     * Each tick flips the current-time label. With blinkVisible false the label is hidden and the
     * flag becomes true, so the next tick shows it again. The Paused broadcast starts it, and
     * showProgressIndicator stops it and leaves the label shown.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (blinkVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service about once a second while it is playing and moves the seek bar and time
     * label. It reposts itself on the seek bar only while isPlaying is true, so it stops by itself
     * on pause or stop. A position of -1 is written to the bar with the label set to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if ((seekBar != null)) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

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

    /**
     * Parent activity class names come from a string array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio609718_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state (removed,
     * shared, read-only and so on) counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Turns a sound type into its display word for toasts. Only 1, 2 and 4 are accepted; anything
     * else, such as the request code 3, throws IllegalArgumentException.
     */
    private String getTypeLabel(int where) {
        String label;
        switch (where) {
            case RINGTONE_SELECT_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RINGTONE_SELECT_NOTIFICATION_SOUND:
                label = getString(R.string.notification_sound);
                break;
            case RINGTONE_SELECT_ALARM_SOUND:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + where);
        }

        return label;
    }

    /**
     * A device counts as a phone unless it reports PHONE_TYPE_NONE. A missing TelephonyManager
     * also returns true, so only a confirmed no-phone device hides the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned
     * there without asking the system.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Both buttons are given the same listener, which must tell them apart by its which argument;
     * the cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in this order: storage mounted, playlist present, index valid, item not a live
     * stream, and for ringtones a phone on the device. Each failing check shows a long toast.
     * Otherwise SetRingtoneService is started with the item, the playlist folder and the sound
     * type, and it reports back through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int where) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String type = getTypeLabel(where);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, type), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && where == RINGTONE_SELECT_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_TYPE", where);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String type = getTypeLabel(where);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText keeps the last title even when the view is not found; onSaveInstanceState saves
     * it, and other code compares it with the no_track string. The view is looked up lazily
     * because onStop and playTrackAt set trackTitleView to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTime(String timeString) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(timeString);
        }
    }

    /**
     * Gate for most playback UI: true only when both the service and a playlist exist and
     * isSamePlaylist matches them. AudioServiceReceiver ignores every broadcast while this is
     * false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null or empty cache file name counts as missing. The name is resolved against the cache
     * service's directory, so the check also fails while the cache service is not bound.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCacheDirectory(), path).exists();
    }

    /**
     * Applies the mode to the service, to the local playlist and to the indicator, then saves it
     * under REPEAT_MODE in the shared preferences file, which is what getRepeatMode reads back
     * first. commit writes synchronously. Menu callers pass null, so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local playlist is shuffled first. The service's list gets the mode too but is shuffled
     * again only when isIdentical reports it differs from the local playlist. The mode is saved
     * under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;
                if (playlist != null) {
                    sameList = serviceList.isIdentical(playlist);
                }
                if (!sameList) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * "Audio" lower-cased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (NO_POSITION is -1),
     * together with the player state and the current track. getPreferences uses this activity's
     * own preference file, apart from the getPrefs file that holds shuffle and repeat.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Named preference file shared by the shuffle and repeat settings; list position is kept in a
     * different file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dralerio.lagureggaebarat.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbarColor of -1 takes the primary color from the toolbar theme's icon color; otherwise
     * the given color is used. If there is no toolbar theme and -1 is passed, primaryColor keeps
     * its earlier value. secondaryColor starts equal to the primary and is derived from it through
     * the theme when one exists.
     */
    private void applyThemeColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            primaryColor = toolbarColor;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }

        // The primary color tints the transport buttons and the texts; the secondary color tints
        // the shuffle and repeat indicators until updateShuffleIndicator or updateRepeatIndicator
        // recolors them for an active mode.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon
     * in the primary color. ALL_TRACKS shows the plain icon in the primary color. The last filter
     * applied uses SRC_IN so only the icon shape is tinted.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(color);
                    color = primaryColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the primary color. SEQUENTIAL resets
     * the shuffle icon with the secondary color, so the color alone shows whether shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    color = secondaryColor;
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing key gives SEQUENTIAL. A stored string that is not a ShuffleMode name makes valueOf
     * throw IllegalArgumentException. null is returned only when no preferences object is
     * available.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences sp = getPrefs();
        return sp != null ? Playlist.ShuffleMode.valueOf(
                sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Same pattern as the shuffle loader: a missing key gives OFF, and null comes back only
     * without a preferences object.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences sp = getPrefs();
        return sp != null ? Playlist.RepeatMode.valueOf(
                sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * The saved preference wins. The playlist, then the service, then SEQUENTIAL are used only
     * when loadSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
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

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
     * When the refresh menu item exists its action view is expanded now. Otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu does it later. For example, an
     * expansion started in onCreate before the menu is built is shown once the menu appears.
     */
    private void startRefreshSpin() {
        boolean needsProgress = refreshItem == null;
        if (!needsProgress) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = needsProgress;
    }

    /**
     * Collapses the refresh item if it exists and clears the deferred flag, so a menu built later
     * does not start the action view again.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds an empty playlist with this playlist's id, AUTOMATIC type, current modes and owner
     * class, and hands it to the manager through its static setLoadedPlaylist. It then starts the
     * EXPAND action with the four track resource arrays, the JSON file name and the
     * save-after-expanding flag. The result comes back as PLAYLIST_EXPANDED or ERROR, and both
     * stop the spin started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio609718_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio609718/playlist_2";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio609718_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio609718_track_files);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio609718_track_titles);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio609718_track_descriptions);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio609718_track_types);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609718_playlist.json");
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Creates the adapter the first time and later only swaps its playlist, so scroll state and
     * row views are kept. Auto-play then starts only when the service is stopped, or paused on
     * another playlist. For example, AutoPlayTrack 2 while this playlist is paused plays nothing,
     * yet the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio609718));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The pause button shows only when playing is true and the service is on this playlist;
     * exactly one of play and pause is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean flip = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flip) {
                playButton.setVisibility(ImageView.GONE);
            } else {
                playButton.setVisibility(ImageView.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flip) {
                pauseButton.setVisibility(ImageView.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageView.GONE);
            }
        }
    }

    /**
     * Saves the request, then checks WRITE_EXTERNAL_STORAGE. Without it, it either explains first
     * and asks from the dialog's OK, or asks at once, and the answer arrives in
     * onRequestPermissionsResult. With it, request codes 1, 2 and 3 map to sound types 1, 2 and 4,
     * setRingtone runs, and the pending fields are cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is used as the request code so the result maps back
                                // to the right sound type.
                                ActivityCompat.requestPermissions(Audio609718.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RINGTONE_SELECT_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RINGTONE_SELECT_NOTIFICATION_SOUND);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RINGTONE_SELECT_ALARM_SOUND);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to open the system screen for modifying settings for this package.
     * onActivityResult with code 50 rechecks canWriteSettings and, if allowed, continues with the
     * storage permission step. Cancel or the negative button drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingType = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dralerio.lagureggaebarat"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * This runs only when both the blinker and the time view exist. The blinking stops and the
     * label stays shown.
     */
    private void showProgressIndicator() {
        if (progressBlinker != null && timeCurrent != null) {
            progressBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is created and reused, so quick repeated toggles replace the text shown rather
     * than stacking up several toasts.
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
     * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds "Title (Album, Artist, Year)" and leaves out empty parts and the brackets when all
     * three are empty; remote items get their URI added after a space. With no title the URI alone
     * is used. For example, title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)", which is then placed into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String track = "";
        if (item != null) {
            String title = item.title != null && item.title.length() > 0 ? item.title : "";
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (title.length() > 0) {
                track = title;
                if (hasAlbum || hasArtist || hasYear) {
                    track += " (";
                    if (hasAlbum) {
                        track += album;
                        if (hasArtist) {
                            track += ", " + artist;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasArtist) {
                        track += artist;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                track = item.uri;
            }
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index. onContextItemSelected reads both back. An invalid index
     * adds no entries at all. The ringtone entry also needs a phone on the device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the local current index and gets the item through the adapter, so the adapter must
     * already exist. With a service it hands over this playlist without auto-play and sends the
     * play action with the index. It then binds if not yet bound, else redraws at once. Nothing is
     * played when audioService is null.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The title view is looked up again on the next setTrackTitle.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The list to save goes through the manager's static setLoadedPlaylist before the SAVE action
     * starts, so it must be set first; completion is reported by PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.action.SAVE", null,
                this, Audio609718_PlaylistManager.class);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609718_playlist.json");
        Audio609718_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track over to the loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // The current-track search runs only when sameAs(playlist) is false. If the
                // service is on another playlist, the method returns and leaves the service
                // untouched.
                if (!serviceList.sameAs(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only when its item at that index is the
                    // service's current item. Otherwise the loaded list is searched by item, then
                    // by URI, and the index is -1 when the service has no current item.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areSame(
                            serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or any index out of range in the loaded list, leaves its
                    // current index as it was.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, so the freshly loaded list becomes
            // the service's playlist in that case too.
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The seek bar is looked up on each call because onStop sets it to null. When the service
     * plays this playlist, the bar, times and title come from the service and the poller starts if
     * playing. Otherwise the controls are reset to an idle 0:00 state with the no_track title and
     * the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingThis = audioService != null && isPlayingThisPlaylist();
            if (playingThis) {
                seekBar.setEnabled(true);
                if (audioService.hasMedia()) {
                    seekBar.setMax(audioService.getDuration());
                    // A title already shown is kept unless it is missing or still the no_track
                    // text, so a status or error text set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String time;
                    if (pos != -1) {
                        time = TimeFormatter.format(pos);
                        seekBar.setProgress(pos);
                    } else {
                        time = "0:00";
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00 instead of being formatted.
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag seeks the service only while it still plays this playlist, but the time
                // label follows the thumb in any case; changes made in code (fromUser false) are
                // ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showProgressIndicator();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Only the write-settings screen is handled here. If the right was granted and a request is
     * pending, the flow continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The track comes from pendingTrackIndex saved before asking. An empty grantResults, as with
     * an interrupted request, counts as denied. The pending fields are cleared afterwards in every
     * case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RINGTONE_SELECT_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RINGTONE_SELECT_NOTIFICATION_SOUND);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RINGTONE_SELECT_ALARM_SOUND);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 with no playlist.
     * Prev and next go to the service only when it plays this playlist; otherwise they just move
     * the local current index and redraw rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this,
                                audioService.getClass());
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
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());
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
                    break;
                // Shuffle toggles between two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, each step with a toast.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action, as set in
     * onCreateItemContextMenu; an id of -1 goes to super. Ringtone-type actions first need the
     * write-settings right, then the storage permission. Unknown groups go to super, and every
     * group handled here returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            // Sharing sends plain text built by buildNowPlayingText through ACTION_SEND, with the
            // app name as a fallback when the text is empty.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String playingText = buildNowPlayingText(audioItem);
                            if (playingText.length() == 0) {
                                playingText = getString(R.string.listening_to,
                                        AppInfo.getName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, playingText);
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
            // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then starts
            // the actual info lookup.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and then plays it. The play intent, and inside it a pending
            // playlist LOAD, are wrapped as PendingIntents with separate request codes from
            // IdGenerator. PendingIntents that differ only in extras are treated as equal, so
            // distinct codes keep them apart. Live streams and non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestId = IdGenerator.nextId();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        intent = new Intent("com.dralerio.lagureggaebarat.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.dralerio.lagureggaebarat.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            intent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio609718_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.dralerio.lagureggaebarat.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio609718_PlaylistManager.createLoadIntent(this, "Audio609718_playlist.json");
                        int loadReqId = IdGenerator.nextId();
                        PendingIntent playlistLoadedIntent = PendingIntent.getService(this, loadReqId,
                                loadIntent, 0);
                        intent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYLIST_LOAD_INTENT", playlistLoadedIntent);
                        PendingIntent downloadedIntent = PendingIntent.getService(this, requestId,
                                intent, 0);
                        if (downloadedIntent != null) {
                            // A bound cache service is called directly; otherwise the DOWNLOAD
                            // action is sent with AUTOPLAY true and the pending play intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, downloadedIntent);
                            } else {
                                intent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY", true);
                                intent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY_INTENT", downloadedIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download without playing, through the bound service or the DOWNLOAD action with
            // AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.dralerio.lagureggaebarat.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this action does nothing.
            case 13: {
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the long-pressed row is the current track of the playlist the
            // service is playing; auto-play and retry count are reset first.
            case 16: {
                boolean paused = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        paused = true;
                    }
                }
                if (paused) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                boolean stopped = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        stopped = true;
                    }
                }
                if (stopped) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // For the current track of the service's playlist it seeks to 0 and zeroes the saved
            // progress. For any other track the saved progress is zeroed only when the cache
            // service is bound. Rows are redrawn only if something was reset.
            case 18: {
                boolean reset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through the DELETE action when
            // it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.dralerio.lagureggaebarat.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views first, restores saved state, reads the auto-play extra, and then gets a
     * playlist. An expandable list is loaded asynchronously by the manager; otherwise it is built
     * from resources and shown at once. If the manager is already loading, for example after a
     * rotation, no second load starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio609718_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView; several later calls use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean wasShowingTrackInfo = false;

        // The keys match onSaveInstanceState. A saved pendingItem means an info lookup was
        // running, so it is treated like an open info dialog.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so in this path only the explicit AutoPlayTrack extra can trigger
        // auto-play.
        autoPlayPending = false;
        if (!Audio609718_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio609718_track_types,
                    R.array.Audio609718_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With track info showing or being fetched, a max age of 0 is passed; otherwise
                // 86400000 ms, which is 24 hours, is passed as MAX_AGE_MILLISECS.
                long maxAgeMillis = showingTrackInfo || wasShowingTrackInfo
                        ? 0L : 86400000L;
                loadPlaylistService(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the saved modes, and refreshList shows it right away.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio609718/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio609718_track_files,
                        R.array.Audio609718_track_titles,
                        R.array.Audio609718_track_descriptions,
                        R.array.Audio609718_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While a load is running, expandability is computed only on a fresh start; after
            // recreation the value restored from the bundle is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio609718_track_types,
                        R.array.Audio609718_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio609718_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies others.
        applyThemeColors(-1);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver start an expansion instead.
     */
    private void loadPlaylistService(long maxAgeMillis) {
        Intent intent = new Intent("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.action.LOAD",
                null, this, Audio609718_PlaylistManager.class);
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.FILENAME", "Audio609718_playlist.json");
        intent.putExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Contents of the track-info dialog (id 2). They are saved with the instance state so the
     * dialog can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be open; its OK button and cancel clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; non-null also makes onCreate treat track info as showing.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a stream URI by isNewFailedUrl before a stream lookup starts; volatile
     * because the info callbacks may read it from other threads.
     */
    volatile String lastFailedUrl;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when a spin is wanted before the menu exists; onCreateOptionsMenu starts the spin once
     * refreshItem is available.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitleView;
    private String statusText;

    /**
     * Id 2 is the info dialog, whose inflated view is kept in trackInfoView for onPrepareDialog to
     * fill. Id 3 is an indeterminate progress dialog; cancelling it stops the lookup and removes
     * the dialog so it is built new next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing. For id 2 every section with an empty value has its heading,
     * divider and text hidden; the title always shows, with a fallback text. For id 3 a lookup
     * starts on every showing of the dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text is laid
                            // out; before that the saved offset could go past the content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // A live stream is read by DownloadManager only when its URI differs from
                    // lastFailedUrl; otherwise info is shown at once with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewFailedUrl(item.uri)) {
                            pendingItem = item;
                            final DownloadManager.DownloadListener callback = new Audio609718_TrackDownloadListener(this, item);
                            DownloadManager streamTask = new DownloadManager(callback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback callback = new Audio609718_TrackInfoReadyCallback(this, item);
                        // An asset is opened as "folder/uri" when the playlist has a folder, for
                        // example "audio" and "a.mp3" give "audio/a.mp3"; an IOException clears
                        // the lookup state and posts the fallback runnable.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio609718_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio609718_TrackInfoErrorRunnable(this));
                }
                break;
        }
    }

    /**
     * Can be called from an info callback. The lookup state is cleared at once, and the dialog
     * work is posted to the handler so it runs on the thread that made the activity. It replaces
     * the progress dialog with dialog 2 filled from the item and the result.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;
        final String empty = "";
        final Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = empty;
                    // An empty result gives the title only. Otherwise the stream's own title
                    // follows after two line separators, and the shoutcast section lists online
                    // state, listeners, peak, maximum and bitrate on separate lines.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String ls = System.getProperty("line.separator");
                        trackInfoTitle = result.getTitle().length() > 0 ? item.title + ls + ls + result.getTitle() : item.title;
                        shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + ls +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + ls +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + ls +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + ls +
                                getString(R.string.metadata_bitrate, result.bitrate);

                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for info shown this way.
                    trackInfoArtist = empty;
                    trackInfoAlbum = empty;
                    trackInfoYear = empty;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL that differs from lastFailedUrl; a null URL gives false.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Share is pinned to the toolbar with its icon or removed. The refresh item is kept only for
     * expandable playlists, and a spin deferred by startRefreshSpin starts here once the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text comes from the service when it has media, else from the playlist's current item,
     * else the app name. The shuffle items set handled to false so super still sees them. The
     * repeat items count as handled only with a playlist present.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            case R.id.share: {
                // A now-playing text that is empty or equal to no_track is not used, but a remote
                // current item's URI is still added.
                String playingText = "";
                if (audioService != null && audioService.hasMedia()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        playingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                break;
            }
            // The list position is saved before expanding so refreshList can scroll back to it
            // after PLAYLIST_EXPANDED.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int subItemId = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int subItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * List position, player state and current track are saved on every pause, so a later
     * restoreListPosition sees the latest scroll.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the icon color, -1 included, goes
     * to applyThemeColors, which falls back to the theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int iconColor) {
        if (swatchColor != -1) {
            themeColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(themeColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only for expandable lists. A status of EXPANDED expands again, SAVED reloads with the
     * 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio609718_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                loadPlaylistService(maxAgeMillis);
            }
        }
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The info dialog's scroll offset is read from its live
     * view only while the dialog is showing; otherwise the last stored offset is not saved again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stops a running info lookup and drops the service reference; the unbinding itself was done
     * earlier in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds the playback service with the START action unless bound or already requested, binds
     * the cache service, and registers the three local receivers if not registered. Binding is
     * asynchronous, so the closing refreshPlaybackUi usually shows the idle state until
     * onServiceConnected redraws.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.dralerio.lagureggaebarat.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent intent = new Intent("com.dralerio.lagureggaebarat.AudioCache.action.START", null,
                    this, AudioCacheService.class);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.lagureggaebarat.broadcast.STATE_CHANGED");
            filter.addAction("com.dralerio.lagureggaebarat.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dralerio.lagureggaebarat.broadcast.POSITION_CHANGED");
            filter.addAction("com.dralerio.lagureggaebarat.broadcast.TRACK_CHANGED");
            filter.addAction("com.dralerio.lagureggaebarat.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                localBroadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dralerio.lagureggaebarat.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless a save is in progress, cancels the cache sync, unbinds both
     * services and unregisters the receivers. The cached views are set to null so onStart's redraw
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio609718_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            localBroadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    /**
     * Runs the cache check off the UI thread and redraws the rows on the UI thread only when
     * something changed and the task was not cancelled. It reads the activity's fields through the
     * activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio609718 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled() && dataChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            // With a service, every playlist item is checked against the cache records and against
            // what is playing. Without one, only the cached and downloaded flags are checked
            // against the files. The loops stop early once the task is cancelled.
            boolean dataChanged = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is the comparison
                    // target for every row.
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // A kept item loses its keep flag when storage is missing or when
                                    // its file is gone.
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // When downloads are allowed, queued items are downloaded here. Live
                                // and non-downloadable items are skipped.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING) &&
                                        (!isPlayingThisPlaylist ||
                                                !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current track's status follows the service: PLAYING, or
                            // STREAMING while streaming, or PAUSED. Any other service state leaves
                            // the record unchanged and skips to the next item.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                CacheItem.Status status;
                                if (activity.audioService.isPlaying()) {
                                    status = CacheItem.Status.PLAYING;
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.Status.STREAMING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.cacheService.setStatus(url, status);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setCached(url, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return dataChanged;
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist. A state change
     * updates the controls and then redraws the rows so their status marks follow. Position,
     * now-playing text and error broadcasts update single views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) return;
            if ("com.dralerio.lagureggaebarat.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.STATE");
                intent.getIntExtra("com.dralerio.lagureggaebarat.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a State name.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and a 0:00 position before any audio is
                    // heard.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showProgressIndicator();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        showProgressIndicator();
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        // refreshPlaybackUi restarts the position poller, which stopped when
                        // playback last paused.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showProgressIndicator();
                    }
                    break;
                    // Paused shows the play button and starts the blinking time label, which
                    // showProgressIndicator stops on the next other state.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dralerio.lagureggaebarat.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dralerio.lagureggaebarat.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.dralerio.lagureggaebarat.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a real text is
                // blanked unless the current title is already no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.dralerio.lagureggaebarat.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dralerio.lagureggaebarat.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dralerio.lagureggaebarat.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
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
            String action = intent.getAction();
            if ("com.dralerio.lagureggaebarat.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dralerio.lagureggaebarat.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results of LOAD, EXPAND and SAVE. samePlaylist is computed before the playlist field
     * is replaced, so it describes the old list: it is true when the service had no list or the
     * same one, and then the new list is handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the new list is taken and then written onto it, so the
                // saved shuffle and repeat settings override those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio609718_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters: the service's current track is carried into the new list
                    // before the adapter is given it, so the highlighted row and the service
                    // agree.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back at once.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so one is built by expansion instead.
                expandPlaylist();
            } else if ("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio609718_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spin is stopped even when no expanded playlist was published.
                stopRefreshSpin();
            } else if ("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.dralerio.lagureggaebarat.Audio609718.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spin; other statuses, and a missing STATUS extra,
                // change nothing. valueOf throws for a string that is not a PlaylistStatus name.
                String statusString = intent.getStringExtra("com.dralerio.lagureggaebarat.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
