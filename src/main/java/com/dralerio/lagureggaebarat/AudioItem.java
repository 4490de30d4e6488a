/*
 * Holds one playlist entry as an immutable value: a uri, its display texts and a TrackType that
 * decides how it is played and whether it can be downloaded. Two notions of sameness exist side by
 * side. matches and areSame compare only the uri and reject the shared empty item, while equals
 * and hashCode compare every field. Parcelable support lets items travel in intents and bundles,
 * written and read back in field order.
 */
package com.dralerio.lagureggaebarat;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file name or a URL, with its texts and its type.
 */
public class AudioItem implements Parcelable {

    /**
     * ASSET means the uri names a file in the app's assets, and every other type counts as remote;
     * the STREAM types are the live ones.
     */
    public enum TrackType {
        ASSET, URL, STREAM, URL_PLAYLIST, STREAM_PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM || this == STREAM_PLAYLIST;
        }

        public boolean isExpandable() {
            return this == URL_PLAYLIST || this == STREAM_PLAYLIST;
        }
    }

    /**
     * This is a shared sentinel, and matches excludes it by identity only, so a separately built
     * item whose uri is also empty still matches others with that uri.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final TrackType type;

    public AudioItem(String uri, String title, String description, String artist, String album, String year,
            TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Only the first argument is checked for null here; matches itself rejects a null second
     * argument.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        return !isAsset();
    }

    public boolean isDownloadable() {
        if (!isRemote() || uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Same track: the same uri; never true for null or the empty item. */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && this != EMPTY && uri != null && uri.equals(other.uri);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // All seven fields are compared, tolerating nulls through same, so two items with the same
        // uri but different titles match yet are not equal.
        return same(uri, other.uri) && same(title, other.title) && same(description, other.description)
                && same(artist, other.artist) && same(album, other.album) && same(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, type});
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The enum is written by its name and read back with valueOf; the read order in CREATOR
        // must mirror this write order exactly.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
