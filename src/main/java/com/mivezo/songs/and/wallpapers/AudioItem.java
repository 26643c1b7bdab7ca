package com.mivezo.songs.and.wallpapers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is, what it is called, and what kind of source it is.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track that the track_types arrays name (in lower case). */
    public enum Type {
        /** A file among the app's assets, in the playlist's folder. */
        ASSET,
        /** A remote audio file. */
        FILE,
        /** A remote live stream. */
        STREAM,
        /** A podcast feed, which the playlist manager expands into its episodes. */
        FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            // The name is trimmed and upper-cased with Locale.US, so " Stream " gives STREAM under
            // any device locale. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    public AudioItem(String uri, String title, String description, String artist, String album,
                     String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /** The item that stands for no track: it is the same track as no real one. */
    public static AudioItem empty() {
        // Its type is ASSET, so isSameTrack matches it only with another ASSET item with an empty
        // uri.
        return new AudioItem("", "", "", "", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return type != Type.ASSET;
    }

    /** A remote file or stream can be fetched into the cache; a feed is no track of its own. */
    public boolean isDownloadable() {
        return type == Type.FILE || type == Type.STREAM;
    }

    public boolean isSameTrack(AudioItem other) {
        // Only the type and uri are compared; titles and tags do not count.
        return other != null && type == other.type && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; a null and an item never do.
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reading order in CREATOR.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the strings are read back in the order
            // writeToParcel wrote them.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
