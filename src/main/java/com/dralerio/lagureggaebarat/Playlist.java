/*
 * Holds the tracks of one screen, a current item index and a play order, and walks them by repeat
 * and shuffle mode. Item indexes and play positions are different numbers: positionOf and indexAt
 * map between them, identically when sequential and through the order permutation when shuffling,
 * so advance and previous work on positions and store indexes. PlaylistBuilder collects items from
 * string arrays, fetching and expanding .m3u lists over the network, and can be cancelled from
 * another thread; build copies the items into a new Playlist. PlaylistFile writes a playlist to
 * app-private JSON, including its order, current index and build time, and reads it back.
 */
package com.dralerio.lagureggaebarat;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with a current index, a play order and the modes that walk it.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track that played has ended. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * One shared generator serves every shuffle.
     */
    private static final Random RANDOM = new Random();

    public String id;
    public String title;
    /** Folder of the asset files; null, so asset names are used as they are. */
    public String folder;
    public PlaylistType type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    /**
     * Not written by PlaylistFile, so a loaded playlist starts as Stopped again.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Fixed at construction; the builder hands over its own copy.
     */
    private final List<AudioItem> items;
    /** The play order while shuffling: order[position] is an item index. */
    private int[] order;
    /**
     * -1 means there is no current item; setCurrentIndex turns any out-of-range index into -1.
     */
    private int currentIndex = -1;
    /**
     * Set from the clock by the builder, or restored from JSON by PlaylistFile.
     */
    private final long buildTime;

    private Playlist(String id, String title, List<AudioItem> items, long buildTime) {
        this.id = id;
        this.title = title;
        this.items = items;
        this.buildTime = buildTime;
        // Starts as the identity order [0, 1, 2, ...]; only shuffle() changes it.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** True if any track type is a playlist or any file is an .m3u, so building needs the network. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        for (String type : res.getStringArray(typesRes)) {
            // valueOf throws IllegalArgumentException for a name that is not a TrackType.
            if (AudioItem.TrackType.valueOf(type).isExpandable()) {
                return true;
            }
        }
        for (String file : res.getStringArray(filesRes)) {
            if (isM3u(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isM3u(String file) {
        // Case-insensitive, so "LIST.M3U" matches too.
        return file.toLowerCase().endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // With no current item, isCurrentIndex(-1) is false even though currentIndex is also -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first item whose URI matches wins; -1 if none does.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids count as the same.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** The same instance. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /** The same instance, so a list shuffled once is not shuffled again. */
    public boolean isIdentical(Playlist other) {
        // Two builds with the same id pass isSamePlaylist but not this check.
        return this == other;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // Swaps each slot, from the last one down, with a random slot at or below it; with three
        // items, order [0,1,2] might become [2,0,1].
        for (int i = order.length - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Moves to the next item in play order and returns it. At the end it wraps to the start for
     * MANUAL or ALL_TRACKS, else there is no current item (null). ONE_TRACK keeps the item when
     * the track has ended.
     */
    public AudioItem advance(AdvanceReason reason) {
        // A track that has ended under ONE_TRACK is repeated; a MANUAL advance still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return getCurrentItem();
        }
        // From no current item positionOf gives -1, so advance starts at position 0, the first
        // item in play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Reads as (not MANUAL and not ALL_TRACKS) or empty: with three items at position 2,
            // END_OF_TRACK under OFF clears the current item, while MANUAL wraps to position 0.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
                currentIndex = -1;
                return null;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    /** Moves to the previous item in play order, wrapping to the last, and returns it. */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // From no current item the position is -2, which wraps to the last item as well.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return getCurrentItem();
    }

    private int positionOf(int index) {
        // Sequential play order is item order, so index and position coincide.
        if (index == -1 || shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        // An index missing from the order gives -1, so advance goes on from position 0.
        return -1;
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist from track arrays; playlist entries (.m3u) are fetched and their entries
     * become items.
     */
    public static class PlaylistBuilder {

        /**
         * Applied separately to connecting and to each read.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        public String id;
        public String title;
        public PlaylistType type;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * Volatile so a cancel() from another thread is seen by a loop that is running.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        /**
         * Ignores the context and leaves id and title null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, a builder adds nothing more.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistFile.LoaderState.RUNNING;
            // titles, descriptions and types are read at the same index as files, so each must be
            // at least as long as files.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                if (type.isExpandable() || isM3u(files[i])) {
                    // Entries of a list become STREAM items when the list's type reports a live
                    // stream, else URL items.
                    addEntries(files[i], titles[i], descriptions[i],
                            type.isLiveStream() ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL);
                } else {
                    // The three nulls are the artist, album and year, in the order fromJson passes
                    // them.
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null, type));
                }
            }
            // A cancel during the loop leaves the state CANCELLED, not DONE.
            if (!isCancelled()) {
                state = PlaylistFile.LoaderState.DONE;
            }
            return this;
        }

        /** Fetches an .m3u and adds one item per entry; an entry that can't be fetched is left out. */
        private void addEntries(String url, String title, String description, AudioItem.TrackType entryType) {
            // Entries gather here and reach items only at the end, so an IOException anywhere in
            // fetching or reading drops every entry of that list.
            List<AudioItem> entries = new ArrayList<AudioItem>();
            try {
                URL base = new URL(url);
                URLConnection connection = base.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    String entryTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        // "#EXTINF:215,Artist - Song" sets the title "Artist - Song" for the next
                        // URI line only; a tag without a comma gives an empty title.
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            entryTitle = comma != -1 ? line.substring(comma + 1).trim() : "";
                        } else if (line.length() != 0 && !line.startsWith("#")) {
                            // Relative entries resolve against the list's URL: "song.mp3" in a
                            // list at .../lists/a.m3u becomes .../lists/song.mp3.
                            String entryUri = new URL(base, line).toString();
                            // An entry with no or an empty #EXTINF title takes the title given for
                            // the whole list.
                            entries.add(new AudioItem(entryUri, entryTitle != null && entryTitle.length() != 0 ? entryTitle : title,
                                    description, null, null, null, entryType));
                            entryTitle = null;
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                return;
            }
            // After a cancel the read loop just stops, so the entries read so far are still added.
            items.addAll(entries);
        }

        public Playlist build() {
            // Copies the items, so tracks added to the builder later do not change this playlist.
            Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items), System.currentTimeMillis());
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A shuffled build gets a random play order at once.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }
    }

    /**
     * Loads (no-argument constructor) or saves (playlist constructor) a playlist as app-private
     * JSON, with the time the playlist was built.
     */
    public static class PlaylistFile {

        public enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED and load sees it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The stored build time of the playlist, so saving it again keeps its age. */
        public long lastModified;

        private final boolean saving;
        private Playlist playlist;

        public PlaylistFile() {
            saving = false;
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            saving = true;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // A loader whose state is CANCELLED does not read at all.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                // A missing file throws FileNotFoundException, an IOException, so the state
                // becomes ERROR before it is rethrown.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                // A cancel during the read discards the parsed playlist and leaves the state
                // CANCELLED.
                if (!isCancelled()) {
                    playlist = loaded;
                    lastModified = loaded.buildTime;
                    state = LoaderState.DONE;
                }
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                byte[] json = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json);
                } finally {
                    out.close();
                }
                // lastModified is the playlist's build time, not the time the file was written.
                lastModified = playlist.buildTime;
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
        }

        /** The playlist loaded (or given to save). */
        public Playlist getPlaylist(Context context) {
            // The context is not used; before a load, this is null.
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.ERROR;
        }

        public boolean isLoading() {
            // The constructor fixes which kind of work this object does, so RUNNING counts as
            // loading or as saving, never both.
            return !saving && state == LoaderState.RUNNING;
        }

        public boolean isSaving() {
            return saving && state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("folder", playlist.folder);
            // org.json drops a key put with a null value; string() treats the missing key as null,
            // so a null type survives the round trip.
            json.put("type", playlist.type != null ? playlist.type.name() : null);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("ownerClassName", playlist.ownerClassName);
            // The index and the order are stored, so a loaded playlist resumes at the same item in
            // the same shuffled order.
            json.put("currentIndex", playlist.currentIndex);
            json.put("buildTime", playlist.buildTime);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                entry.put("type", item.type.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // A missing items array throws JSONException, reported by load as an IOException.
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                items.add(new AudioItem(string(entry, "uri"), string(entry, "title"), string(entry, "description"),
                        string(entry, "artist"), string(entry, "album"), string(entry, "year"),
                        AudioItem.TrackType.valueOf(entry.getString("type"))));
            }
            // The order array is sized by the item count, so the stored order must not be longer
            // than the stored items.
            Playlist playlist = new Playlist(string(json, "id"), string(json, "title"), items, json.getLong("buildTime"));
            playlist.folder = string(json, "folder");
            String type = string(json, "type");
            playlist.type = type != null ? PlaylistType.valueOf(type) : null;
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.ownerClassName = string(json, "ownerClassName");
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                playlist.order[i] = order.getInt(i);
            }
            return playlist;
        }

        private static String string(JSONObject json, String name) throws JSONException {
            // isNull is true both for a JSON null and for a missing key, so absent fields load as
            // null.
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
