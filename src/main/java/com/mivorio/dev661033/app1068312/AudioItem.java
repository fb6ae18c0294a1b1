package com.mivorio.dev661033.app1068312;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (uri), what it is (type) and the texts the screens show.
 * Text fields are never null.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum TrackType {
        /** A file bundled in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on the web that can be streamed or downloaded. */
        REMOTE,
        /** A live stream: it can only be streamed. */
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * Reads a track type string of the resource arrays ("asset", "file", "remote", "stream";
         * a "podcast" entry stands for remote episodes). Any other value is told from the address.
         */
        static TrackType fromName(String name, String uri) {
            if (name != null) {
                String n = name.trim().toLowerCase(java.util.Locale.US);
                if (n.equals("asset")) return ASSET;
                if (n.equals("file")) return FILE;
                if (n.equals("remote") || n.equals("podcast")) return REMOTE;
                if (n.equals("stream")) return STREAM;
            }
            if (isWebAddress(uri)) return REMOTE;
            return (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) ? FILE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    /** The publication date as the feed gives it (RFC 822 in RSS), or "". */
    public String pubDate = "";
    /** The length the feed gives, or 0 when unknown. */
    public int durationSeconds;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    /** An item that stands for "no track"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** The same track: same address, type and title. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
    }

    /** A file on the web that may be downloaded to the cache (a live stream may not). */
    public boolean isRemote() {
        return type == TrackType.REMOTE && isWebAddress(uri);
    }

    /** The track has a web address that a listener can open, so sharing it adds the address. */
    public boolean shouldShareUrl() {
        return isWebAddress(uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isLocalFile() {
        return type == TrackType.FILE;
    }

    static boolean isWebAddress(String uri) {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** Every field alike; used to compare whole playlists. */
    boolean hasSameFields(AudioItem o) {
        return matches(o) && description.equals(o.description) && artist.equals(o.artist) && album.equals(o.album)
                && year.equals(o.year) && pubDate.equals(o.pubDate) && durationSeconds == o.durationSeconds;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.pubDate = in.readString();
            item.durationSeconds = in.readInt();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
