/*
 * Robolectric tests of AudioCacheService driven through HostServices. Each request is started as
 * an intent, and host.run delivers it and drains the worker and main loopers before any assertion.
 * A local HttpServer answers every path with the bytes in audio, typed text/html for .html paths
 * and audio/mpeg otherwise. A local-broadcast receiver keeps the last DOWNLOADED, DELETED and
 * ERROR intent by name. The tests cover download and autoplay, refusal of a page, deletion,
 * eviction of the oldest file, cancelling, and saving, loading and merging the cache file.
 */
package com.dralerio.lagureggaebarat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.dralerio.lagureggaebarat.";
    /**
     * 20000 zero bytes; the default body, compared byte for byte with the cached file.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Intent> answers = new HashMap<String, Intent>();  //last AudioCache broadcast of each kind
    private HttpServer server;
    private String track;
    /**
     * Reassigned by a test before its first request; for example, 400 KB per track in the eviction
     * test.
     */
    private byte[] audio = AUDIO;  //what the server answers
    /**
     * Not final, because saveAndRestart swaps in a new host so that cache() builds a fresh
     * service.
     */
    private HostServices host = new HostServices();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keyed by the part after the last dot; for example, "...AudioCache.broadcast.ERROR"
            // is stored under "ERROR". A later broadcast of the same kind replaces the earlier
            // one.
            answers.put(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1), intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system choose a free port, which is read back below to build the track
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The content type follows the path, so the same server can also serve a page that the
            // cache must refuse.
            final boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The handler reads audio on every request, so the declared length matches whatever
            // the test put there.
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        final IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Destroys this test's services and unregisters the receiver, because
        // LocalBroadcastManager is one per application and would otherwise carry them into the
        // next test.
        host.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void send(String action, String extra, String value) throws Exception {
        // Action and extra key are both built from P; for example, send("DELETE", "FROM_URI",
        // track) starts AudioCache.action.DELETE with extra.FROM_URI set to the track.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value));
        host.run();
    }

    private AudioCacheService cache() {
        return host.get(AudioCacheService.class);
    }

    @Test
    public void downloadStoresTheTrackFiresAutoplayAndRefusesHtml() throws Exception {
        // FLAG_IMMUTABLE broadcast whose action "autoplay" must be the first broadcast the
        // application recorded once the download is done.
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", track).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        host.run();
        final File file = new File(cache().getPath(track));
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache().isCached(track));
        assertEquals(CacheItem.Status.DOWNLOADED, cache().getItem(track).status);
        assertEquals(track, answers.get("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Same server, but the .html ending makes it answer text/html, and the cache must end in
        // ERROR without leaving a file.
        final String page = track.replace("track.mp3", "page.html");
        send("DOWNLOAD", "FROM_URI", page);
        assertEquals(CacheItem.Status.ERROR, cache().getItem(page).status);
        assertFalse(cache().isCached(page) || new File(cache().getPath(page)).exists());
        assertTrue(answers.containsKey("ERROR"));

        send("DOWNLOAD", "FROM_URI", track);  //already cached: no download, no notification left behind
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        send("DOWNLOAD", "FROM_URI", track);
        final File file = new File(cache().getPath(track));
        send("DELETE", "FROM_URI", track);
        assertFalse(file.exists() || cache().isCached(track));
        assertEquals(file.getPath(), answers.get("DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadsPastTheMaximumSizeDeleteTheOldestCachedFile() throws Exception {
        // Three tracks of 400 KB each; the assertions expect the first and oldest one deleted and
        // reset to NONE, and the third one kept.
        audio = new byte[400 * 1024];
        final String last = track.replace("track", "third");
        for (String uri : new String[] {track, track.replace("track", "second"), last})
            send("DOWNLOAD", "FROM_URI", uri);
        final File first = new File(cache().getPath(track));
        assertFalse(first.exists() || cache().isCached(track));
        assertEquals(CacheItem.Status.NONE, cache().getItem(track).status);
        assertEquals(first.getPath(), answers.get("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(cache().isCached(last) && new File(cache().getPath(last)).exists());
    }

    @Test
    public void cancelledDownloadEndsCancelled() throws Exception {
        // download and cancelDownload are called on the service directly, and only then does
        // host.run drain the pending work; the item must end CANCELLED with no file left.
        cache().download(track);
        cache().cancelDownload(track);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache().getItem(track).status);
        assertFalse(cache().isCached(track) || new File(cache().getPath(track)).exists());
    }

    //saves a cache holding the cached track as the named file and starts a new service
    private void saveAndRestart(String filename) throws Exception {
        // Marks the track cached without downloading it, so the saved file holds one entry to
        // carry over.
        cache().setCached(track, true);
        send("SAVE_CACHE", "FILENAME", filename);
        host.destroy();
        AudioCacheService.registerCache(filename, null);  //forget the map in memory, so it must come from the file
        // The old services were destroyed above; the new host builds new instances on the next
        // cache() call.
        host = new HostServices();
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        saveAndRestart("saved.dat");
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        cache().setCurrentFile("saved.dat");
        assertTrue(cache().isCached(track));
    }

    @Test
    public void mergeTakesTheOldFileInAndDeletesIt() throws Exception {
        saveAndRestart("old.dat");
        // Called on the service directly; host.run then drains the work it started.
        cache().mergeCache("old.dat");
        host.run();
        assertTrue(cache().isCached(track));
        // getFileStreamPath resolves the name in the application's private files directory, where
        // SAVE_CACHE wrote it.
        assertFalse(app.getFileStreamPath("old.dat").exists());
    }
}
