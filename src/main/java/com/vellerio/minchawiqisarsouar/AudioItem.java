/*
 * Holds one playlist track's text fields and source kind, and answers from the kind and url how
 * the track is played. Expandable kinds are never played themselves, streams play directly, and
 * only remote files are downloadable. It travels between the service and the screens as a
 * Parcelable.
 */
package com.vellerio.minchawiqisarsouar;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its source kind comes from the track's type string in the resource
 * arrays.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        /** A file in the app's assets. */
        ASSET("asset"),
        /** A remote audio file. */
        FILE("file"),
        /** A live stream. */
        STREAM("stream"),
        /** A remote .m3u playlist file, replaced by its entries when expanded. */
        M3U("m3u"),
        /** A remote .pls playlist file, replaced by its entries when expanded. */
        PLS("pls"),
        /** A podcast's RSS feed, replaced by its episodes when expanded. */
        RSS("rss");

        public final String type;

        Source(String type) {
            this.type = type;
        }

        public boolean isStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == M3U || this == PLS || this == RSS;
        }

        /** The kind of a type string; an unknown one is a remote file. */
        public static Source fromType(String type) {
            for (Source source : values()) {
                if (source.type.equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return FILE;
        }
    }

    public String title;
    public String url;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String pubDate;
    public int durationSeconds;
    public Source source;

    public AudioItem(String title, String url, String description, Source source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Source.FILE);
    }

    /** The same object, else the same url. */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        // Two nulls count as the same. Otherwise both urls must be non-null and equal, so two
        // distinct items without a url never match.
        if (a == b) {
            return true;
        }
        return a != null && b != null && a.url != null && a.url.equals(b.url);
    }

    public boolean isSameAs(AudioItem other) {
        return sameItem(this, other);
    }

    public boolean isPlayable() {
        // False for a null or empty url and for M3U, PLS and RSS entries, which must be expanded
        // into their tracks first.
        return url != null && url.length() > 0 && !source.isExpandable();
    }

    /** Only a remote address is worth showing; an asset's name is not. */
    public boolean isUrlVisible() {
        return !isAsset();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isLive() {
        return source.isStream();
    }

    /** Played as it comes, never downloaded first. */
    public boolean isDirectPlay() {
        return isLive();
    }

    public boolean isDownloadable() {
        return source == Source.FILE && !isLocal();
    }

    /** On this device: an asset or a local file. */
    public boolean isLocal() {
        // A url starting with "/" or "file:" counts as local whatever the source kind.
        return isAsset() || (url != null && (url.startsWith("/") || url.startsWith("file:")));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in CREATOR must match this write order field by field. source is written
        // by name, so it must be set before writing.
        out.writeString(title);
        out.writeString(url);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(pubDate);
        out.writeInt(durationSeconds);
        out.writeString(source.name());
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
            // An unknown name makes valueOf throw IllegalArgumentException.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
