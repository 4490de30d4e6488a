/*
 * Runs the three background tasks under Robolectric against a loopback HTTP server and shadowed
 * media metadata, then checks what reaches their listeners. The download listener and the
 * track-info callback both append to one shared calls list, so each test asserts on the order and
 * content of that list. Each task goes through finish, which waits for the background work and
 * then idles the main looper so the delivery callback runs before any assertion.
 */
package com.dralerio.lagureggaebarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    private String base;
    /**
     * Holds results, error strings, close markers and null infos in arrival order; entries have
     * mixed types, so tests cast them by position.
     */
    private final List<Object> calls = new ArrayList<Object>();

    private final DownloadManager.DownloadListener listener = new DownloadManager.DownloadListener() {
        @Override public void onDownloadFinished(DownloadResult r) { calls.add(r); }
        @Override public void onError(String url, int code) { calls.add(url + " " + code); }
    };

    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override public void onTrackInfo(TrackInfo info) { calls.add(info); }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpServer matches contexts by path prefix, so any other path, such as /other, gets a
        // 404.
        server.createContext("/live/7.html", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                // Six numbers, then a title that itself holds a comma: 12, 1, 30, 100, 9 and 128,
                // then "Song, with comma" kept whole.
                byte[] body = "<html><body>12,1,30,100,9,128,Song, with comma</body></html>".getBytes("UTF-8");
                ex.sendResponseHeaders(200, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void finish(AsyncTask<?, ?, ?> task, boolean cancel) throws Exception {
        // get() blocks until the background work is done, so cancel(false) sets the cancelled flag
        // before idle() delivers the result on the main looper.
        task.get();
        if (cancel) {
            task.cancel(false);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadManagerReadsSevenHtml() throws Exception {
        finish(new DownloadManager(listener).execute(base + "/live/"), false);
        assertEquals(1, calls.size());
        DownloadResult r = (DownloadResult) calls.get(0);
        assertEquals("12 1 30 100 9 128 Song, with comma", r.currentListeners + " " + r.online + " "
                + r.peakListeners + " " + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " " + r.getTitle());
    }

    @Test
    public void downloadManagerFailures() throws Exception {
        finish(new DownloadManager(listener).execute(base + "/other"), false);
        finish(new DownloadManager(listener).execute("no url"), false);
        finish(new DownloadManager(listener).execute(base + "/other"), true);
        // Tasks run one after another, and the only "no url" entry sits at index 2, so the
        // cancelled third task added at most the trailing empty result and no error string.
        assertEquals(4, calls.size());
        // No context serves /other, so the server answers 404, which the listener receives as code
        // -1.
        assertEquals(base + "/other -1", calls.get(0));
        // assertSame shows the delivered value is the very instance empty() returns.
        assertSame(DownloadResult.empty(), calls.get(1));
        assertEquals("no url -3", calls.get(2));
        assertSame(DownloadResult.empty(), calls.get(3));
    }

    @Test
    public void tagTasksReadRegisteredTagsOrGiveNull() throws Exception {
        File file = File.createTempFile("track", ".wav");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        // close() is recorded instead of run: closing a real descriptor needs java.io opened to Robolectric.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64) {
            @Override public void close() { calls.add("closed"); }
        };
        // Keyed on the asset's own descriptor, offset 0 and length 64, so the shadow matches the
        // source AssetInfoTask sets from it.
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Setting this URL as the source throws, so RemoteInfoTask gets no tags to read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/bad.mp3"),
                new IllegalArgumentException());

        finish(new AssetInfoTask(callback).execute(afd), false);
        finish(new RemoteInfoTask(callback).execute(base + "/bad.mp3"), false);
        // The close marker comes first, so AssetInfoTask releases the descriptor before its
        // callback delivers the tags.
        assertEquals("closed", calls.get(0));
        TrackInfo info = (TrackInfo) calls.get(1);
        assertEquals("Artist Album 1999", info.artist + " " + info.album + " " + info.year);
        // The remote failure arrives as a null info rather than as an error.
        assertNull(calls.get(2));
        assertEquals(3, calls.size());
        assertTrue(file.delete());
    }
}
