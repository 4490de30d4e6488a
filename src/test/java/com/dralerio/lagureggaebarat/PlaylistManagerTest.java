/*
 * Parameterized Robolectric tests run once for each of four playlist-manager services. Each row
 * gives the screen name, the manager class, the playlist id, four resource array ids, and that
 * manager's static setter, getter and status reader. Requests are started as intents, and
 * HostServices runs them to completion. A local-broadcast receiver logs each broadcast's name plus
 * its STATUS extra, and assertOutcome compares that log and the recorded status. A local
 * HttpServer on port 8089 serves an M3U file at a path built from the screen name.
 */
package com.dralerio.lagureggaebarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

// Each manager's jobs, sent as its screen sends them (the screens' actions, extras, file name,
// template playlist and resource arrays).
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.dralerio.lagureggaebarat.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, sent as the maximum age a loaded file may have.
     */
    private static final long DAY = 86400000L;
    /**
     * Two track URLs on the test server's port; only the first has an EXTINF title line.
     */
    private static final byte[] M3U = "#EXTM3U\n#EXTINF:-1,Web One\nhttp://localhost:8089/one.mp3\nhttp://localhost:8089/two.mp3\n".getBytes();

    /**
     * The name pattern "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The Audio609718 row uses setLoadedPlaylist and getLoadedPlaylist, while the others use
        // setCurrentPlaylist and getCurrentPlaylist. Each row's order matches the constructor's
        // parameters.
        return Arrays.asList(new Object[][] {
            {"Audio609716", Audio609716_PlaylistManager.class, "Audio609716/playlist_0",
                new int[] {R.array.Audio609716_track_files, R.array.Audio609716_track_titles, R.array.Audio609716_track_descriptions, R.array.Audio609716_track_types},
                (Consumer<Playlist>) Audio609716_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio609716_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio609716_PlaylistManager::readStatus},
            {"Audio609717", Audio609717_PlaylistManager.class, "Audio609717/playlist_1",
                new int[] {R.array.Audio609717_track_files, R.array.Audio609717_track_titles, R.array.Audio609717_track_descriptions, R.array.Audio609717_track_types},
                (Consumer<Playlist>) Audio609717_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio609717_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio609717_PlaylistManager::readStatus},
            {"Audio609718", Audio609718_PlaylistManager.class, "Audio609718/playlist_2",
                new int[] {R.array.Audio609718_track_files, R.array.Audio609718_track_titles, R.array.Audio609718_track_descriptions, R.array.Audio609718_track_types},
                (Consumer<Playlist>) Audio609718_PlaylistManager::setLoadedPlaylist, (Supplier<Playlist>) Audio609718_PlaylistManager::getLoadedPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio609718_PlaylistManager::readStatus},
            {"Audio609783", Audio609783_PlaylistManager.class, "Audio609783/playlist_3",
                new int[] {R.array.Audio609783_track_files, R.array.Audio609783_track_titles, R.array.Audio609783_track_descriptions, R.array.Audio609783_track_types},
                (Consumer<Playlist>) Audio609783_PlaylistManager::setCurrentPlaylist, (Supplier<Playlist>) Audio609783_PlaylistManager::getCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audio609783_PlaylistManager::readStatus},
        });
    }

    private final String screen;
    private final Class<?> manager;
    private final String playlistId;
    /**
     * Resource ids in the order files, titles, descriptions and track types, as sent with EXPAND.
     */
    private final int[] arrays;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One host per test instance; its services are destroyed in tearDown.
     */
    private final HostServices host = new HostServices();
    private final List<String> events = new ArrayList<String>();  //broadcast name and STATUS extra
    private HttpServer server;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS");
            // For example, "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE"
            // is logged as "PLAYLIST_NOT_LOADED STALE"; a broadcast without STATUS logs only its
            // name.
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
    };

    public PlaylistManagerTest(String screen, Class<?> manager, String playlistId, int[] arrays, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist, Function<ContextWrapper, PlaylistStatus> readStatus) {
        this.screen = screen;
        this.manager = manager;
        this.playlistId = playlistId;
        this.arrays = arrays;
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        this.readStatus = readStatus;
    }

    @Before
    public void setUp() throws Exception {
        // The fixed port 8089 matches the host and port written in M3U.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
        // substring(8) drops the 8-character "Audio609" prefix, so Audio609716 is served at
        // /playlist716.m3u.
        server.createContext("/playlist" + screen.substring(8) + ".m3u", exchange -> {
            exchange.sendResponseHeaders(200, M3U.length);
            exchange.getResponseBody().write(M3U);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Frees port 8089 so the next test can bind it again in setUp.
        server.stop(0);
        host.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private Intent intent(String action) {
        // Every request names the same private file, for example Audio609716_playlist.json, so a
        // later LOAD reads what SAVE, or EXPAND with saving, wrote.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager)
                .putExtra(X + "FILENAME", screen + "_playlist.json");
    }

    private Playlist template() {
        // Each field set here is checked again after a save and load, to show it came back from
        // the file.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = playlistId;
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = P + screen;
        return builder.build();
    }

    private void send(Intent... intents) throws Exception {
        // Clears the log so that assertOutcome sees only this batch's broadcasts. All intents are
        // started before host.run, which hands every pending intent to onStartCommand before any
        // worker work runs.
        events.clear();
        for (Intent intent : intents)
            app.startService(intent);
        host.run();
    }

    private void assertOutcome(PlaylistStatus status, String... broadcasts) {
        assertEquals(Arrays.asList(broadcasts), events);
        // Checks the status the manager recorded, read through the application context, alongside
        // the broadcasts.
        assertEquals(status, readStatus.apply(app));
    }

    @Test
    public void expandBuildsAndSavesTheScreenPlaylistAndALaterLoadReturnsItFresh() throws Exception {
        // The template must be the manager's playlist before EXPAND fills it from the four
        // resource arrays.
        setPlaylist.accept(template());
        send(intent("EXPAND").putExtra(X + "FILES_RES_ID", arrays[0]).putExtra(X + "TITLES_RES_ID", arrays[1])
                .putExtra(X + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(X + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        // Expanding and saving each broadcast once, in that order, and the recorded status ends as
        // SAVED.
        assertOutcome(PlaylistStatus.SAVED, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        Playlist expanded = getPlaylist.get();
        String[] files = app.getResources().getStringArray(arrays[0]);
        assertEquals(files.length + 1, expanded.size());  //the .m3u entry became its two entries
        // The first resource file stays first in the expanded playlist.
        assertEquals(files[0], expanded.getUri(0));
        assertTrue(expanded.indexOfUri("http://localhost:8089/two.mp3") != -1);

        // A load with a one-day limit, run right after saving, finds the file fresh.
        send(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY));
        assertOutcome(PlaylistStatus.FRESH, "PLAYLIST_LOADED");
        Playlist loaded = getPlaylist.get();
        // A new object read from the file, with every template field intact.
        assertNotSame(expanded, loaded);
        assertEquals(playlistId, loaded.id);
        assertEquals(expanded.size(), loaded.size());
        assertEquals(Playlist.PlaylistType.AUTOMATIC, loaded.type);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(P + screen, loaded.ownerClassName);
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAnAutoplayWaitingForIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The host's AudioService is created first and asked to play index 0 of a playlist with
        // this id, which it doesn't have yet.
        AudioService service = host.get(AudioService.class);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 0)
                .putExtra(P + "extra.PLAYLIST_ID", playlistId), 0, 1);
        setPlaylist.accept(template());
        send(intent("EXPAND").putExtra(X + "FILES_RES_ID", arrays[0]).putExtra(X + "TITLES_RES_ID", arrays[1])
                .putExtra(X + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(X + "TRACK_TYPES_RES_ID", arrays[3]));
        // After EXPAND, the service holds the very playlist the manager now has, and its current
        // item is the first resource file.
        assertSame(getPlaylist.get(), service.getPlaylist());
        assertEquals(app.getResources().getStringArray(arrays[0])[0], service.getCurrentItem().uri);
    }

    @Test
    public void loadOfAMissingOrOldFileReportsNotLoaded() throws Exception {
        send(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY));
        // Before anything has been saved, LOAD answers PLAYLIST_NOT_LOADED with status NOT_FOUND.
        assertOutcome(PlaylistStatus.NOT_FOUND, "PLAYLIST_NOT_LOADED NOT_FOUND");

        setPlaylist.accept(template());
        send(intent("SAVE"));
        assertOutcome(PlaylistStatus.SAVED, "PLAYLIST_SAVED");
        File file = app.getFileStreamPath(screen + "_playlist.json");  //the saved playlist was built 25 hours ago
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves buildTime back 25 hours, one more than DAY, so the next load with a one-day limit
        // finds the file STALE.
        json.put("buildTime", System.currentTimeMillis() - 25 * 3600000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        send(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY));
        assertOutcome(PlaylistStatus.STALE, "PLAYLIST_NOT_LOADED STALE");
    }

    @Test
    public void cancelDuringALoadEndsCancelled() throws Exception {
        // LOAD and CANCEL are started together, so the cancel reaches the manager before the load
        // work runs. The load then ends with an ERROR broadcast whose status is CANCELLED_LOADING.
        send(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY), new Intent(P + screen + ".PlaylistManager.action.CANCEL", null, app, manager));
        assertOutcome(PlaylistStatus.CANCELLED_LOADING, "ERROR CANCELLED_LOADING");
    }
}
