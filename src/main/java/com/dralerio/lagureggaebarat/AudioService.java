/*
 * Plays a Playlist in a foreground service, driven by PLAY, PAUSE, STOP, NEXT and PREV intents
 * sent to onStartCommand and by bound callers through the public getters and setters. Every track
 * change goes through startItem, which resets or creates the single MediaPlayer and prepares it
 * asynchronously. onPrepared, onCompletion and onError then move the state on. setState is the one
 * place that records the state, mirrors it into the playlist, broadcasts it and switches the
 * foreground notification. A PLAY for a playlist not yet held is parked as an autoplay, which
 * takeAutoPlay finishes once a playlist manager reports that playlist loaded or expanded.
 */
package com.dralerio.lagureggaebarat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of its playlist with a MediaPlayer, tells the screens what happens through
 * local broadcasts, and stays in the foreground with a notification while not stopped.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.dralerio.lagureggaebarat.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String CHANNEL_ID = PREFIX + "audio";
    /**
     * A single id is reused, so each setState replaces the same foreground notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Errors are retried while retryCount stays below this limit, so starting from 0 a failing
     * item gets its first attempt plus two restarts before the error broadcast.
     */
    private static final int MAX_RETRIES = 2;

    /** The live instance, for the static playlist hooks. */
    private static volatile AudioService instance;

    /** Retries of the failing item so far; callers reset it to 0. */
    public int retryCount;

    /**
     * These fields are volatile because bound callers and takeAutoPlay read them from other
     * threads. The autoplay id and index are written in onStartCommand and read only inside the
     * runnable posted to the main looper.
     */
    private volatile State state = State.Stopped;
    private volatile boolean streaming;
    private volatile boolean autoPlay;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText = "";
    private String autoPlayPlaylistId;
    private int autoPlayIndex;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The handler is tied to the main looper so that takeAutoPlay, called on worker threads,
        // can hand its work to the thread that runs onStartCommand and the player callbacks.
        handler = new Handler(Looper.getMainLooper());
        // Notification channels exist only from Android O on, and IMPORTANCE_LOW keeps the ongoing
        // playback notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The instance is published last, after handler is set, because takeAutoPlay uses
        // service.handler as soon as it sees an instance.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only if it still points here, so a newer instance that
        // is already running is not wiped out.
        if (instance == this) {
            instance = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a ServiceBinder around this service, so bound clients call its public
        // methods directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist p = playlist;
            // For example, a PLAY carrying playlist id "b" while "a" is held parks the index and
            // id; a PLAY with no id, or with the held id, plays at once.
            if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
                // An autoplay for a playlist this service doesn't hold: wait for it to be loaded.
                autoPlayPlaylistId = playlistId;
                autoPlayIndex = index;
                autoPlay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        // Sending the caller-supplied PendingIntent asks for the playlist to be
                        // loaded, and the result is expected back through onPlaylistLoaded or
                        // onPlaylistExpanded. If the intent was cancelled, the autoplay flag is
                        // dropped, though the id and index stay set.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause applies only while Playing and is ignored during Preparing, so a track that is
            // still preparing will start anyway.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A null from advance or previous reaches startItem, which turns it into a stop.
                startItem(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                startItem(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /** Called on a worker thread when a playlist manager has loaded a playlist. */
    public static void onPlaylistLoaded(Playlist p) {
        takeAutoPlay(p);
    }

    /** Called on a worker thread when a playlist manager has expanded a playlist. */
    public static void onPlaylistExpanded(Playlist p) {
        takeAutoPlay(p);
    }

    /** If an autoplay waits for this playlist's id, takes the playlist and plays the waiting index. */
    private static void takeAutoPlay(final Playlist p) {
        final AudioService service = instance;
        if (service == null || p == null) {
            return;
        }
        // The work is posted so that the autoplay fields, the playlist and the player are changed
        // only on the main thread, never on the caller's worker thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a pending autoplay for exactly this id with a non-empty playlist is taken.
                // Other playlists are ignored, and so is a second report of the same one, because
                // autoPlay is cleared first.
                if (service.autoPlay && p.id != null && p.id.equals(service.autoPlayPlaylistId) && p.size() != 0) {
                    service.autoPlay = false;
                    service.autoPlayPlaylistId = null;
                    // The playlist has to replace the held one before play runs, because play
                    // reads it through the playlist field.
                    service.playlist = p;
                    service.play(service.autoPlayIndex);
                }
            }
        });
    }

    /** Plays the item at index (-1: the current one, else the first); resumes it if it is paused. */
    private void play(int index) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        // When the playlist has no current item either, one MANUAL advance chooses a start and its
        // index is read back.
        if (index == -1) {
            index = p.getCurrentIndex();
            if (index == -1 && p.advance(Playlist.AdvanceReason.MANUAL) != null) {
                index = p.getCurrentIndex();
            }
        }
        AudioItem item = p.getItem(index);
        // If getItem can't resolve the index, for example -1 after an advance that returned null,
        // nothing changes.
        if (item == null) {
            return;
        }
        p.setCurrentIndex(index);
        // Resuming needs both Paused and the same uri, so choosing a different track while paused
        // prepares it from scratch.
        if (state == State.Paused && item.matches(currentItem)) {
            player.start();
            setState(State.Playing);
        } else {
            startItem(item);
        }
    }

    private void startItem(AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // The uri is used when the title is null or empty; this text is what the notification and
        // the error message show.
        nowPlayingText = item.title != null && item.title.length() != 0 ? item.title : item.uri;
        streaming = item.isRemote();
        // One MediaPlayer is kept and reset between items. stop releases it, so the next start
        // builds a new one with the wake lock and listeners.
        if (player == null) {
            player = new MediaPlayer();
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Listeners hear about the new track and its text before the Preparing state change
        // arrives.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        setState(State.Preparing);
        try {
            if (item.isAsset()) {
                // Asset names are relative to the playlist's folder when it has one, so folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                String folder = playlist != null ? playlist.folder : null;
                String name = folder != null && folder.length() != 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(name);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource returns, so it
                    // is closed here, including when setDataSource throws.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation ends in onPrepared, or in onError if it fails.
            player.prepareAsync();
        } catch (IOException e) {
            // A failure to open or set the source is handled like a player error, so it gets the
            // same retries.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * Releasing rather than resetting frees the decoder and the wake lock, and setState(Stopped)
     * then drops the foreground notification.
     */
    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        streaming = false;
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        // When a track ends, the playlist picks the next one with END_OF_TRACK; a null from
        // advance, or having no playlist, stops playback.
        startItem(p != null ? p.advance(Playlist.AdvanceReason.END_OF_TRACK) : null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = currentItem;
        // For example, from retryCount 0 the item restarts twice (counts 1 and 2), and the third
        // error stops playback and broadcasts the message.
        if (item != null && retryCount < MAX_RETRIES) {
            retryCount++;
            startItem(item);
            return true;
        }
        String failed = nowPlayingText;
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, failed)));
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
        if (newState == State.Stopped) {
            // Stopped removes the notification and leaves the foreground; every other state posts
            // it again with a pause or play icon.
            stopForeground(true);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(newState == State.Paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                    .setContentTitle(nowPlayingText)
                    .setOngoing(true);
            if (p != null && p.ownerClassName != null) {
                // Tapping the notification opens the playlist's owning activity with
                // fromNotification set; without an owner class name the notification has no tap
                // action.
                Intent open = new Intent().setClassName(this, p.ownerClassName).putExtra("fromNotification", true);
                // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on, and
                // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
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

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /** The same instance that was given to setPlaylist; may be null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Swaps the playlist reference only; may be null. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item in the player, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Prepared: Playing or Paused. */
    public boolean hasMedia() {
        return state == State.Playing || state == State.Paused;
    }

    /** The item in the player comes over the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A pending autoplay may start sound when its playlist arrives; callers clear it. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds played, -1 unknown. */
    public int getCurrentPosition() {
        // Only Playing and Paused have a prepared player to ask; Preparing and Stopped report -1.
        return hasMedia() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 unknown. */
    public int getDuration() {
        return hasMedia() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasMedia()) {
            player.seekTo(millis);
            // The broadcast carries the requested position, not the one the player actually
            // settles on.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, millis));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist p = playlist;
        // With no playlist, OFF is reported and setRepeatMode does nothing.
        return p != null ? p.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        // SEQUENTIAL is reported when no playlist is held.
        return p != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
