/*
 * Value type for one playable track that can travel between components as a Parcelable. A track's
 * identity is its uri and title, while its type decides how it is opened and whether it can be
 * downloaded.
 */
package net.mivorio.dev341420.app396730;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. uri is an asset path relative to the playlist's folder or an http(s)
 * URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The names that a screen's "_track_types" string-array holds. FEED entries are URLs of an RSS
     * feed; the PlaylistExpander replaces each by the feed's items.
     */
    public enum TrackType {
        ASSET, URL, STREAM, FEED;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == FEED;
        }
    }

    /**
     * Empty strings and the ASSET type, with artist, album and year left null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /** One shared item that matches no track; callers compare it by identity. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true, while areSame(null, x) and areSame(x, null) are
        // false, the last because isSameItem rejects null.
        return a == null ? b == null : a.isSameItem(b);
    }

    /** Same uri and title. */
    public boolean isSameItem(AudioItem other) {
        // Description, artist, album, year and type are ignored, so two entries with the same uri
        // and title count as the same track.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isUrl() {
        // Decided by the uri's scheme, not by type: a URL-type item with any other scheme is not a
        // URL here.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A remote file can be downloaded; a live stream has no end and cannot. */
    public boolean isDownloadable() {
        // Example: an https uri of type URL or FEED is downloadable, while the same uri of type
        // STREAM is not.
        return isUrl() && !type.isLiveStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes the first three strings as title, description and uri; type is
            // filled in after the remaining fields are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
