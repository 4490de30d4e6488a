/*
 * Robolectric tests of Playlist, covering building from string or resource arrays, expanding M3U
 * entries served by a local HTTP server, saving and loading through PlaylistFile, and stepping
 * with advance and previous under the repeat and shuffle modes. The helper playlist(count) builds
 * plain URL tracks for the stepping tests, and index maps each returned AudioItem back to its
 * position through indexOf.
 */
package com.dralerio.lagureggaebarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dralerio.lagureggaebarat.AudioItem.TrackType;
import com.dralerio.lagureggaebarat.Playlist.AdvanceReason;
import com.dralerio.lagureggaebarat.Playlist.RepeatMode;
import com.dralerio.lagureggaebarat.Playlist.ShuffleMode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    static Playlist playlist(int count) {
        String[] files = new String[count];
        String[] texts = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://localhost/t" + i + ".mp3";
            texts[i] = "Track " + i;
            types[i] = "URL";
        }
        // The same texts array is passed as both titles and descriptions, so each item's title
        // equals its description.
        return new Playlist.PlaylistBuilder("test/list", "Test").addTracks(files, texts, texts, types).build();
    }

    @Test
    public void buildsFromResourceArrays() {
        // isExpandable has to hold for this screen's types and files arrays, the same arrays the
        // builder reads next.
        assertTrue(Playlist.isExpandable(context, R.array.Audio609716_track_types, R.array.Audio609716_track_files));
        Playlist p = new Playlist.PlaylistBuilder(context).addTracks(context, R.array.Audio609716_track_files,
                R.array.Audio609716_track_titles, R.array.Audio609716_track_descriptions,
                R.array.Audio609716_track_types).build();
        String[] files = context.getResources().getStringArray(R.array.Audio609716_track_files);
        String[] titles = context.getResources().getStringArray(R.array.Audio609716_track_titles);
        String[] descriptions = context.getResources().getStringArray(R.array.Audio609716_track_descriptions);
        // The first resource track is expected as an ASSET with its three extra fields null, while
        // the third keeps its file as uri and comes out as a STREAM.
        assertEquals(new AudioItem(files[0], titles[0], descriptions[0], null, null, null, TrackType.ASSET), p.getItem(0));
        assertEquals(TrackType.ASSET, p.getItem(1).type);
        assertEquals(files[2], p.getItem(2).uri);
        assertEquals(TrackType.STREAM, p.getItem(2).type);
    }

    @Test
    public void expandsM3uEntriesAndLeavesOutUnreachableOnes() throws IOException {
        // Port 0 on the loopback address lets the system pick a free port, read back below to
        // build base.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                // One titled relative entry, a blank line and one untitled absolute entry, to test
                // both name resolution and title fallback.
                byte[] body = "#EXTM3U\n#EXTINF:60,First Song\none.mp3\n\nhttp://localhost/two.mp3\n".getBytes("UTF-8");
                // Only /list.m3u is served; any other path gets 404, and length -1 tells
                // HttpExchange there is no body.
                boolean found = ex.getRequestURI().getPath().equals("/list.m3u");
                ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
                if (found) {
                    ex.getResponseBody().write(body);
                }
                ex.close();
            }
        });
        server.start();
        String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
        try {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
            Playlist p = builder.addTracks(new String[] {"a.wav", base + "/list.m3u", base + "/gone.m3u"},
                    new String[] {"A", "Web", "Gone"}, new String[] {"a", "w", "g"},
                    new String[] {"ASSET", "STREAM_PLAYLIST", "URL_PLAYLIST"}).build();
            // The asset stays, list.m3u yields two tracks and gone.m3u yields none, so 1 + 2 + 0 =
            // 3 items.
            assertEquals(3, p.size());
            // The relative one.mp3 is resolved against the server base, its title comes from
            // #EXTINF and its description from the list entry's "w".
            assertEquals(new AudioItem(base + "/one.mp3", "First Song", "w", null, null, null, TrackType.STREAM), p.getItem(1));
            // With no #EXTINF the entry's own title "Web" is used.
            assertEquals(new AudioItem("http://localhost/two.mp3", "Web", "w", null, null, null, TrackType.STREAM), p.getItem(2));
            // build returns only after the expansion has finished, with the builder left neither
            // running, pending nor cancelled.
            assertTrue(!builder.isRunning() && !builder.isPending() && !builder.isCancelled());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileSaveLoadKeepsPlaylistAndAge() throws Exception {
        Playlist p = playlist(3);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.ownerClassName = "Owner";
        p.setCurrentIndex(2);
        Playlist.PlaylistFile saver = new Playlist.PlaylistFile(p);
        saver.save(context, "list.json");

        // The pause makes any clock read at load time differ from the save time, so equal
        // lastModified values show the age comes from the file.
        Thread.sleep(5);
        Playlist.PlaylistFile loader = new Playlist.PlaylistFile();
        loader.load(context, "list.json");
        Playlist q = loader.getPlaylist(context);
        assertEquals(saver.lastModified, loader.lastModified);
        assertEquals(p.id, q.id);
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("Owner", q.ownerClassName);
        assertEquals(2, q.getCurrentIndex());
        assertEquals(3, q.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(p.getItem(i), q.getItem(i));
        }

        // Saving a loaded playlist again must keep the first save's lastModified rather than
        // stamping a new one.
        Playlist.PlaylistFile resaver = new Playlist.PlaylistFile(q);
        resaver.save(context, "again.json");
        Playlist.PlaylistFile reloaded = new Playlist.PlaylistFile();
        reloaded.load(context, "again.json");
        assertEquals(saver.lastModified, reloaded.lastModified);

        // A load of an absent file must throw FileNotFoundException and leave hasFailed set.
        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            missing.load(context, "missing.json");
            throw new AssertionError("no exception");
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist p = playlist(3);
        // On a new playlist the first END_OF_TRACK advance lands on index 0.
        assertEquals(0, index(p.advance(AdvanceReason.END_OF_TRACK), p));
        p.setCurrentIndex(2);
        // With the default repeat mode, running off the last track returns null and resets the
        // current index to -1.
        assertNull(p.advance(AdvanceReason.END_OF_TRACK));
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // A MANUAL advance wraps from 2 to 0 even without repeat, and previous from 0 wraps back
        // to 2.
        assertEquals(0, index(p.advance(AdvanceReason.MANUAL), p));
        assertEquals(2, index(p.previous(), p));

        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 2 at the end of a track, but a MANUAL advance still moves on and
        // wraps to 0.
        assertEquals(2, index(p.advance(AdvanceReason.END_OF_TRACK), p));
        assertEquals(0, index(p.advance(AdvanceReason.MANUAL), p));

        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        // ALL_TRACKS makes an END_OF_TRACK advance from the last index wrap to 0 instead of
        // returning null.
        assertEquals(0, index(p.advance(AdvanceReason.END_OF_TRACK), p));
    }

    @Test
    public void shuffleVisitsEveryItemOnceAndPreviousReturns() {
        // Eight END_OF_TRACK advances after shuffle must reach eight distinct indices, each track
        // once.
        Playlist p = playlist(8);
        p.shuffleMode = ShuffleMode.SHUFFLE;
        p.shuffle();
        Set<Integer> seen = new HashSet<Integer>();
        int last = -1;
        for (int i = 0; i < 8; i++) {
            p.advance(AdvanceReason.END_OF_TRACK);
            seen.add(p.getCurrentIndex());
            // The index after the seventh advance is kept; previous from the eighth must return to
            // it.
            if (i == 6) {
                last = p.getCurrentIndex();
            }
        }
        assertEquals(8, seen.size());
        p.previous();
        assertEquals(last, p.getCurrentIndex());
        // The MANUAL advance goes back to the eighth track, after which the shuffled order is
        // spent and END_OF_TRACK returns null.
        p.advance(AdvanceReason.MANUAL);
        assertNull(p.advance(AdvanceReason.END_OF_TRACK));
    }

    private static int index(AudioItem item, Playlist p) {
        return p.indexOf(item);
    }
}
