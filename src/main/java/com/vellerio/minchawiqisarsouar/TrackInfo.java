/*
 * Reads an episode file's artist, album and genre tags through MediaMetadataRetriever; each field
 * is null when the file lacks that tag.
 */
package com.vellerio.minchawiqisarsouar;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/**
 * The artist, album and genre an episode's file is tagged with.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String genre;

    /** Reads the tags of the file at url; a RuntimeException when it cannot be read. */
    public static TrackInfo read(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            TrackInfo info = new TrackInfo();
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        } finally {
            try {
                // Released in finally, so the retriever is freed whether reading succeeds or
                // throws; a failed release is ignored so it cannot replace the result or the
                // original exception.
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
        }
    }
}
