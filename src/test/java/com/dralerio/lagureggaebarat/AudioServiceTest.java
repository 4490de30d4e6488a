/*
 * Robolectric tests of AudioService, driven by calling onStartCommand with the service's own
 * action strings and then draining the main looper. ShadowMediaPlayer reports every source as 1000
 * ms long with no preparation delay, so a track ends after about a second of looper time. A
 * local-broadcast receiver records each broadcast as its STATE extra, or else its ERROR_MESSAGE
 * extra, or else the last part of its action. The tests compare that list and the service's state.
 * Each test starts from a three-track playlist owned by the Audio609716 screen.
 */
package com.dralerio.lagureggaebarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.dralerio.lagureggaebarat.";
    /**
     * Event log in arrival order; a test clears it to check only what follows.
     */
    private final List<String> events = new ArrayList<String>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Duration 1000 ms and preparation delay 0 for every data source.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String state = intent.getStringExtra(P + "extra.STATE");
                String error = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                // For example, a STATE_CHANGED broadcast with state "Playing" logs "Playing", and
                // a TRACK_CHANGED broadcast without extras logs "TRACK_CHANGED".
                events.add(state != null ? state : error != null ? error : action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Three tracks built from parallel arrays, one entry per track in each.
        playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3", "http://localhost/c.mp3"},
                new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"URL", "URL", "URL"}).build();
        // The screen that the notification's content intent must open, checked in the first test.
        playlist.ownerClassName = P + "Audio609716";
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Flags 0 and start id 1 on every call; the tests pass index -1 for every action other
        // than play.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        // Runs everything already posted to the main looper, so the broadcasts caused by this
        // command are logged before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseResumeNextPrevStop() {
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing"), events);
        assertEquals("A", service.getNowPlayingText());
        // The foreground notification's content intent must open the owner screen with
        // fromNotification set to true.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio609716", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        events.clear();
        send(service.getPauseAction(), -1);
        // Play after pause resumes the same item: only Paused and Playing are logged, with no
        // TRACK_CHANGED.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Paused", "Playing"), events);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // Next keeps playing, now on the following item.
        assertTrue(service.isPlaying() && service.isStreaming());
        send(service.getPrevAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        send(service.getStopAction(), -1);
        // Stop ends the foreground state, and the playlist records Stopped while staying attached
        // to the service.
        assertTrue(service.isStopped() && shadowOf(service).isForegroundStopped());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertSame(playlist, service.getPlaylist());
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        // With ONE_TRACK on the last index, 1100 ms (just past the 1000 ms track) later the same
        // index 2 is playing again.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(2));

        // Switched to ALL_TRACKS while index 2 plays, the track's next end wraps to index 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isPlaying() && playlist.isCurrentIndex(0));

        // With OFF, the end of the last track stops playback and sets the current index to -1.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        send(service.getPlayAction(), 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void errorRetriesThenBroadcastsStoppedThenError() {
        // Every prepare of b.mp3 throws IOException, so each attempt to play index 1 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/b.mp3"), new IOException("bad"));
        send(service.getPlayAction(), 1);
        // Three Preparing events are logged before giving up, and the log ends with Stopped and
        // then the message naming track B.
        assertEquals(3, java.util.Collections.frequency(events, "Preparing"));
        assertEquals(Arrays.asList("Stopped", "Unable to play B"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void autoplayWaitsForItsPlaylist() {
        // With no playlist set, a play intent carrying a PLAYLIST_ID must wait instead of playing.
        service.setPlaylist(null);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "id"), 0, 1);
        // A playlist from PlaylistTest, not the awaited one, is ignored and the service stays
        // stopped.
        AudioService.onPlaylistLoaded(PlaylistTest.playlist(3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        // The playlist with the awaited id is adopted, and the waiting track index 1 becomes
        // current.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
    }
}
