package com.dralerio.lagureggaebarat;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

//the items of one cache file, keyed by uri; their downloaded files are in getDirectory()
class AudioCacheMap {

    interface DeleteCallback {
        void onFileDeleted(String uri, String path, boolean ok);
    }

    /**
     * shared map with a limit of 0 kilobytes and no delete callback
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheCallbacks.StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final int maxKb;  //the cached items' files add up to this many kilobytes at most
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();  //in the order they were cached

    AudioCacheMap(int maxKb, DeleteCallback deleteCallback) {
        this.maxKb = maxKb;
        this.deleteCallback = deleteCallback;
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /**
     * never null: an unknown uri gets CacheItem.empty(), which is not added to the map
     */
    synchronized CacheItem getItem(String uri) {
        final CacheItem item = items.get(uri);
        return (item != null ? item : CacheItem.empty());
    }

    synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    //full path of the item's downloaded file, empty if it has none
    synchronized String getPath(String uri) {
        final String fileName = getFileName(uri);
        // example: file name "a.mp3" gives "<cache dir>/a.mp3"
        return (fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "");
    }

    //the app's cache directory on external storage
    String getDirectory() {
        return AudioApplication.getContext().getExternalCacheDir().getPath();
    }

    //a path in the cache directory that no file and no item uses yet, named after the uri's last segment
    synchronized String newPath(String uri) {
        final String name = Uri.parse(uri).getLastPathSegment();
        File file = new File(getDirectory(), name);
        // example: with "song.mp3" taken, tries "1_song.mp3", then "2_song.mp3" and so on; the
        // items are checked too, so two items never share a name even while a file is not on disk
        for (int i = 1; file.exists() || isFileNameUsed(file.getName()); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getPath();
    }

    /**
     * only called from newPath, with the map's lock held
     */
    private boolean isFileNameUsed(String fileName) {
        for (CacheItem item : items.values()) {
            if (fileName.equals(item.fileName))
                return true;
        }
        return false;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).fileName = new File(path).getName();
    }

    synchronized void setStatus(String uri, CacheItem.Status status) {
        final CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    }

    //a newly cached item goes last and the oldest other cached files are deleted until the cache fits
    synchronized void setCached(String uri, boolean cached) {
        final CacheItem item = item(uri);
        item.cached = cached;
        if (cached) {
            // removing first moves the uri to the end; put alone keeps an existing key in its old
            // place
            items.remove(uri);
            items.put(uri, item);
            // bytes of all cached files, the new one included
            long total = 0;
            for (String key : items.keySet())
                total += getCachedLength(key);
            // walks a copy, oldest first, so callbacks run during the loop can change the map
            // without breaking the iteration
            for (String key : new ArrayList<String>(items.keySet())) {
                final long length = getCachedLength(key);
                // multiplied as long so large limits don't overflow int; example: 500 kB is 512000
                // bytes
                if (total <= maxKb * 1024L)
                    break;
                // the new item is never deleted, even if it alone is over the limit
                if (length > 0 && !key.equals(uri)) {
                    final String path = getPath(key);
                    final boolean deleted = new File(path).delete();
                    // subtracted even when delete failed; the callback then gets ok false
                    total -= length;
                    items.get(key).cached = false;
                    setStatus(key, CacheItem.Status.NONE);
                    if (deleteCallback != null)
                        deleteCallback.onFileDeleted(key, path, deleted);
                }
            }
        }
    }

    //the size of the item's file if it is cached, else 0
    private long getCachedLength(String uri) {
        // a missing file has length 0, so it never counts towards the limit
        return (getItem(uri).cached ? new File(getPath(uri)).length() : 0);
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    synchronized void setProgress(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    //adds the items of the other map, replacing items with the same uri
    void merge(AudioCacheMap other) {
        final Map<String, CacheItem> otherItems;
        // locks the other map and then this one, never both at once, so two merges in opposite
        // directions cannot deadlock
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // the CacheItem objects are shared by both maps afterwards; existing uris keep their
            // place, new ones go last
            items.putAll(otherItems);
        }
    }

    //the item for the uri, added if it is not there yet
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    //writes the cache file that read() reads
    synchronized void write(File file) throws IOException {
        // layout: item count, then per item uri, fileName, cached, status name and progress;
        // read() must use the same order
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF needs a non-null string of at most 65535 encoded bytes
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                // stored by name, so renaming a Status constant makes older files fail in valueOf
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    static AudioCacheMap read(File file) throws IOException {
        // the size limit is not in the file: a read map gets the default size and no delete
        // callback
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        final DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // a count of 0 or less gives an empty map
            for (int count = in.readInt(); count > 0; count--) {
                // a repeated uri overwrites the earlier item in its place
                final CacheItem item = cache.item(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
        return cache;
    }
}
